/*
 * Drives the dashboard activity through Robolectric and checks the toolbar title and the seven
 * grid cells. It then clicks cells and reads which activity the dashboard asked to start,
 * including the web fallback when nothing handles a store link and clicks at positions outside the
 * list.
 */
package com.dalravik.djsiulremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 dashboard;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start, resume and visible, so the grid is laid
        // out and its cells exist before any test reads them.
        dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        grid = (RecyclerView) dashboard.findViewById(R.id.dashboard_grid);
    }

    private ItemHolder cell(int position) {
        // Returns null for a position with no bound view holder, so reading cell 6 relies on all
        // seven cells being laid out.
        return (ItemHolder) grid.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void startsWithTitleAndSevenCells() {
        assertEquals("DJ Siul Remix Offline", dashboard.toolbar.getTitle().toString());
        assertEquals(7, grid.getChildCount());
        assertEquals("Remix Mix 1", cell(0).binding.itemTitle.getText().toString());
        assertEquals("More Apps", cell(6).binding.itemTitle.getText().toString());
        // each cell's image keeps the adapter's 16:9 ratio
        android.widget.ImageView image = cell(0).binding.itemImage;
        // Integer division truncates, so the height may be one pixel off width * 9 / 16; for a
        // width of 300 the expected height is 2700 / 16 = 168.
        assertTrue(image.getWidth() > 0 && Math.abs(image.getHeight() - image.getWidth() * 9 / 16) <= 1);
    }

    @Test
    public void playerCellStartsItsSection() {
        cell(2).itemView.performClick();
        assertEquals(Audioplayer_1598035665_45cb7ed34a.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeCellViewsItsMarketLink() {
        cell(5).itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.dalravik.djsiulremixoffline", started.getDataString());
    }

    @Test
    public void storeCellFallsBackToTheWebWhereNothingHandlesMarketLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that nothing resolves fails; only the web
        // address gets a resolver below, so the market link fails and the dashboard must start the
        // web address instead.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/developer?id=Dalravik";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        cell(6).itemView.performClick();
        assertEquals(web, shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void positionOutsideTheClassListDoesNothing() {
        // Position 7 is one past the last of the seven cells, and NO_POSITION lies outside the
        // list too; neither may start anything.
        dashboard.onItemClick(grid, 7, 7, cell(0).binding);
        dashboard.onItemClick(grid, RecyclerView.NO_POSITION, RecyclerView.NO_ID, cell(0).binding);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
