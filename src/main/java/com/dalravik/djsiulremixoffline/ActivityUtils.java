package com.dalravik.djsiulremixoffline;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

final class ActivityUtils {

    /** The application, whose package manager and resources describe the activities intents name. */
    private static Context appContext;

    private ActivityUtils() {
    }

    static Intent createIntent(Context context, String className) {
        // Remembers the application so getResourceInteger can look the activity up later. Until a
        // first intent is built, getResourceInteger returns 0.
        appContext = context.getApplicationContext();
        return new Intent().setClassName(context, className);
    }

    /**
     * The value of a theme attribute in the theme of the activity the intent names; 0 when that is
     * no activity of this app or its theme leaves the attribute unset.
     */
    static int getResourceInteger(Intent intent, int attr) {
        if (appContext == null || intent.getComponent() == null) {
            return 0;
        }
        try {
            ActivityInfo info = appContext.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            Resources.Theme theme = appContext.getResources().newTheme();
            // A fresh theme holds only the activity's style, so attributes set elsewhere do not
            // leak into the result.
            theme.applyStyle(info.getThemeResource(), true);
            TypedValue value = new TypedValue();
            // With resolveRefs false, an attribute that points at another resource yields that
            // reference, not the value it points to.
            return theme.resolveAttribute(attr, value, false) ? value.data : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
