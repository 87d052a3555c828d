package cloud.torviria.muhammadayyub;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, asked of the running application's
 * ConnectivityManager, so callers need no context.
 */
public final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        Application application = ActivityThread.currentApplication();
        if (application == null)
            return false;
        ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
