package com.dalravik.djsiulremixoffline;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Starts a dashboard entry by class name: an activity is started, any other class (such as a
 * store link) is created and its runIntent(Context) called.
 */
final class ActivityStarter {

    private ActivityStarter() {
    }

    /**
     * Only reflection failures are caught and logged; the caller gets no sign that the entry
     * failed to start.
     */
    static void startActivity(Context context, String className) {
        try {
            Class<?> entry = Class.forName(className);
            if (Activity.class.isAssignableFrom(entry)) {
                context.startActivity(ActivityUtils.createIntent(context, className));
            } else {
                // The class needs a public no-argument constructor and a public
                // runIntent(Context). An exception thrown inside runIntent arrives wrapped and is
                // logged here.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), context);
            }
        } catch (ReflectiveOperationException e) {
            Log.e("ActivityStarter", "Unable to start " + className, e);
        }
    }
}
