package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * App-wide values read from the app's resources and theme.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * The app's name as the launcher shows it, for plain text such as a share message. The
     * caller's accent colour does not enter plain text, so it leaves the name as it is.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's accent colour (colorAccent), or -1 when the theme gives none.
     */
    public static int getAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }
}
