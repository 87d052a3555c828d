package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's hook for ads. No ad network is part of this project: this is a plain stand-in that
 * shows no ads. Actions waiting for an ad run at once, and the content ad area stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Runs the action at once; there is no ad to show before it.
     */
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    /**
     * Leaves the content ad area empty and takes it out of the layout.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen stops. No ad is ever shown, so there is nothing to pause or release.
     */
    public static void onActivityStopped(Activity activity) {
    }

    /**
     * Called when a screen comes back. No ad state is kept, so there is nothing to reset.
     */
    public static void reset() {
    }
}
