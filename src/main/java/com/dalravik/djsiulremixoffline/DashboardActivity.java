/*
 * onCreate lets the subclass set the content view, adds a toolbar when the subclass enables it,
 * and then fills the dashboard_grid RecyclerView with a column grid and the subclass's adapter.
 * Each setting comes from an abstract getter, but onCreate reads only setContentView,
 * isToolbarEnabled, isParentReachable, getLayoutColumns and createAdapter. The order matters,
 * because the grid has to be looked up after the content view exists.
 */
package com.dalravik.djsiulremixoffline;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * Base of a dashboard screen: its layout, toolbar and grid of entries. The ad, analytics,
 * background image and window colour settings are declared for each dashboard but no service
 * here uses them.
 */
public abstract class DashboardActivity extends AndromoActivity {

    /** Shared-element transitions exist from Lollipop on. */
    protected boolean useTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, which otherwise finds no dashboard_grid.
        setContentView();
        if (isToolbarEnabled()) {
            // isParentReachable is only consulted when the toolbar is enabled and is passed
            // straight to setupToolbar.
            setupToolbar(isParentReachable());
        }
        RecyclerView grid = findViewById(R.id.dashboard_grid);
        // The column count comes from the subclass; the span settings are not passed to this
        // layout manager.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
        grid.setAdapter(createAdapter());
    }

    protected abstract GridAdapter createAdapter();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isShareActionEnabled();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();
}
