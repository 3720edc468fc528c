/*
 * Receives clicks on dashboard cells, with the clicked view and its holder.
 */
package com.dalravik.djsiulremixoffline;

import android.view.View;

public interface DashboardListener {

    void onItemClick(View view, ItemHolder itemHolder);
}
