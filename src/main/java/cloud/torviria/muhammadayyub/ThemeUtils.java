package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from the current theme, e.g. the toolbar's theme overlay and the text colour it
 * gives.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at (a style, colour or drawable), or 0 when the
     * theme does not set it to a resource.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context's theme with the given style (a theme overlay) laid over it.
     */
    public static Resources.Theme resolveThemeRes(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The primary text colour of the theme, as toolbar titles are drawn with it.
     */
    public static int resolveColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
