package com.dalravik.djsiulremixoffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toolbar;

/**
 * Base of the app's screens: the toolbar that stands in for the action bar, and its title.
 */
public abstract class AndromoActivity extends Activity {

    protected Toolbar toolbar;

    /**
     * Makes the layout's toolbar the action bar; call after the content view is set.
     */
    protected void setupToolbar(boolean upEnabled) {
        // In a layout without R.id.toolbar the window keeps its own action bar, and toolbar stays
        // null; later calls check for that.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setActionBar(toolbar);
            // Comes after setActionBar, so the up setting lands on the toolbar's action bar.
            getActionBar().setDisplayHomeAsUpEnabled(upEnabled);
        }
    }

    protected void setToolbarTitle(int titleId) {
        // Setting both keeps the window title and the toolbar text in step.
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    public static class ThemeChecker {

        /**
         * Whether the theme the context runs under (an activity's own, else the application's) has
         * the given name.
         */
        public boolean isTheme(Context context, String name) {
            int themeId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // A manifest theme of 0 means the activity has no theme of its own, so the
                    // application's theme stays.
                    int activityTheme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).theme;
                    if (activityTheme != 0) {
                        themeId = activityTheme;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: the application's theme applies
                }
            }
            // Theme id 0 never matches. Only the entry name is compared, ignoring case, with no
            // package or type part.
            return themeId != 0 && context.getResources().getResourceEntryName(themeId).equalsIgnoreCase(name);
        }
    }
}
