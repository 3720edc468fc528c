/*
 * Checks that ColumnGridLayoutManager, built with a span of 3, changes its span count to suit the
 * RecyclerView's width on a 1920 by 1080 landscape screen. It covers a view already laid out when
 * the manager is attached and a view laid out only afterward.
 */
package com.dalravik.djsiulremixoffline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    private final RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
    private final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);

    @Test
    public void landscapeTakesTheSpanClosestToThePortraitColumnWidth() {
        // The comment's example: portrait width 1080, span 3, landscape width 1920 gives 5.
        recyclerView.layout(0, 0, 1920, 1000);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.onAttachedToWindow(recyclerView);
        // Traced: 1080 / 3 gives columns 360 wide; 1920 / 5 is 384 and 1920 / 6 is 320, and 384
        // lies 24 from 360 against 40 for 320, so the span is 5.
        assertEquals(5, layoutManager.getSpanCount());
        // Attached again, it starts from the requested span, not from the one it computed.
        layoutManager.onAttachedToWindow(recyclerView);
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void notLaidOutKeepsTheSpanUntilTheFirstLayout() {
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.onAttachedToWindow(recyclerView);
        assertEquals(3, layoutManager.getSpanCount());
        recyclerView.layout(0, 0, 1920, 1000);
        // The test dispatches the view tree's global layout callback by hand after laying out, and
        // the manager recomputes its span from the new width then.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(5, layoutManager.getSpanCount());
    }
}
