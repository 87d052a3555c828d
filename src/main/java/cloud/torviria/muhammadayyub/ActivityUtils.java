package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Looks up facts about a screen's parent screens.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The title (manifest label) of the parent screen at parentIndex in the activity's
     * getParentClassNamesArray(), whose names are relative to the package; "" when the index
     * names no declared screen.
     */
    public static String getParentTitle(Activity activity, int parentIndex) {
        if (!(activity instanceof AndromoActivity)) {
            return "";
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        if (names == null || parentIndex < 0 || parentIndex >= names.length) {
            return "";
        }
        PackageManager packageManager = activity.getPackageManager();
        ComponentName component = new ComponentName(activity.getPackageName(),
                activity.getPackageName() + "." + names[parentIndex]);
        try {
            ActivityInfo info = packageManager.getActivityInfo(component, 0);
            return info.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
