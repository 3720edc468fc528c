/*
 * Supplies a dashboard's class-name arrays and the binder GridAdapter uses for its cells.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Context;

public interface DashboardView {

    String[] getParentClassNamesArray();

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
