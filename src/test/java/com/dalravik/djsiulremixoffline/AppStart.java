package com.dalravik.djsiulremixoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalravik.djsiulremixoffline.databinding.ItemBinding;

/**
 * Starts the app as a device does, on its launcher activity, and prints what the screen shows.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // setup() runs create, start and resume, so the grid is laid out before its children are
        // read.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        System.out.println(dashboard.toolbar.getTitle());
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
        // Only rows that were laid out are counted, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = ((ItemHolder) grid.getChildViewHolder(grid.getChildAt(i))).binding.itemTitle;
            System.out.println("  [" + title.getText() + "]");
        }
    }
}
