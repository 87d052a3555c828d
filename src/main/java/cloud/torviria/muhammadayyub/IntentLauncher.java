package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.Intent;

/**
 * A Runnable that starts its activity intent from its context when run, e.g. as the action that
 * AdManager.runAfterAd runs.
 */
public class IntentLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
