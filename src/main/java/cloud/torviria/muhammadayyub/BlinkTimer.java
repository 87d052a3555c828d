package cloud.torviria.muhammadayyub;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms between start and stop. Starting a running
 * timer does not add a second beat.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(beat, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}
