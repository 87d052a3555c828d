package cloud.torviria.muhammadayyub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the no-arg setContentView()
 * hook, makes R.id.toolbar the action bar when isToolbarEnabled(), and shows Up when
 * isParentReachable(). Up on a detail screen returns to its parent screen, the first class named
 * in getParentClassNamesArray() (names relative to the package) other than the screen itself, or
 * else the parent declared in the manifest.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when the activity's getParentClassNamesArray() names a declared screen other than
         * itself, or the manifest declares a parent for it. The navigation style the screens
         * pass ("material": Up in the toolbar) is the only one here and does not change the
         * answer.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return findParentClassName(activity) != null;
        }

        /**
         * The full class name of the activity's parent screen, or null when it has none.
         */
        static String findParentClassName(Activity activity) {
            String ownName = activity.getClass().getName();
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        String fullName = activity.getPackageName() + "." + name;
                        if (!fullName.equals(ownName) && isDeclared(activity, fullName)) {
                            return fullName;
                        }
                    }
                }
            }
            return NavUtils.getParentActivityName(activity);
        }

        private static boolean isDeclared(Activity activity, String className) {
            try {
                activity.getPackageManager().getActivityInfo(
                        new ComponentName(activity.getPackageName(), className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Once the screen is built, hands the toolbar's colour to onToolbarSwatchReady (-1 when the
     * toolbar has no plain colour; the text colour is left to the screen, -1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                int toolbarColor = -1;
                Drawable background = toolbar.getBackground();
                if (background instanceof ColorDrawable) {
                    toolbarColor = ((ColorDrawable) background).getColor();
                }
                if (getHandleCustomWindowColor() && toolbarColor != -1
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(toolbarColor);
                }
                onToolbarSwatchReady(toolbarColor, -1);
            }
        }
    }

    /**
     * Ads are loaded again when the user comes back to a stopped screen, after the screen's own
     * onRestart has run.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Up on a detail screen starts its parent screen, brought to the top of the task, and closes
     * this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            String parentClassName = ParentChecker.findParentClassName(this);
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Completes a screen's options menu after the screen has inflated its own items; returns
     * whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean visible) {
        super.onCreateOptionsMenu(menu);
        return visible;
    }

    /**
     * Shows the title in the toolbar (the action bar).
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Hook for loading the screen's ads again; screens with an ad area reload it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    /**
     * The screen's parent class names, relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the base colours the status bar with the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's colour and its text colour once known, -1 for either when not known.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
