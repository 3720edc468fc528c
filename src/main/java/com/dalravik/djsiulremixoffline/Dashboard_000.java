/*
 * Runs a grid dashboard screen whose look and behaviour come from fixed values returned by the
 * superclass hooks. The entries come from the string array activity_000_classes. A tap on a cell
 * maps its adapter position to a class name from that array. If transitions are on, the click
 * names the cell's views for shared-element transitions. It then starts that class through
 * ActivityStarter and resets the NavigationState fields. The item binding helper is created once
 * and held in a static field shared by every instance.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravik.djsiulremixoffline.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements DashboardListener, DashboardView {

    /**
     * Fixed true, so isRootDashboard always returns true and isParentReachable always returns
     * false.
     */
    private static final boolean rootDashboard = true;

    private boolean sharedElementsEnabled = true;

    private boolean animationsEnabled = true;


    /**
     * Created on the first getItemBindingUtils call. Being static, it is then reused by every
     * later instance and never reset.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android clear the activities above an existing instance of
     * this dashboard in the task and bring that instance forward, rather than stack a second copy.
     */
    public static Intent createIntent(Context context) {
        final Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected GridAdapter createAdapter() {
        return new GridAdapter(this, this, "16:9");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        // No drawable id is given, which matches getBackgroundImageEnabled returning false.
        return 0;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    /**
     * Landscape allows up to 5 spans, one more than the portrait maximum of 4. That portrait
     * maximum equals both the column count and the minimum span count.
     */
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
        // title and the toolbar text stay the same.
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same array as getClassNamesArray and onItemClick, so positions in all three
        // refer to the same entries.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // With rootDashboard true, !isRootDashboard() is false. The && then stops before the theme
        // check, so this returns false whatever the theme is.
        return ((!isRootDashboard()) && themeChecker.isTheme(this, "material"));
    }

    /**
     * The position indexes activity_000_classes directly; for example, position 2 starts the class
     * named by the array's third entry.
     */
    public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // Positions outside the class list (such as extra non-entry cells, or NO_POSITION while
        // the grid changes) are ignored.
        if (position >= 0 && position < classes.length) {
            //
            // set up the shared element transitions
            //
            if (useTransitions) {
                // The toolbar transition name depends on whether the target activity
                // uses one of the collapsing app bar layouts.
                boolean useCollapsingToolbar = false;
                // Looks up the app_bar_layout attribute for the target's intent. Either of the two
                // collapsing layouts selects the "collapsing_toolbar" name for the title pair; any
                // other value selects "toolbar".
                final int appBarLayoutResId = ActivityUtils.getResourceInteger(ActivityUtils.createIntent(this, classes[position]), R.attr.app_bar_layout);
                switch (appBarLayoutResId) {
                    case R.layout.collapsing_app_bar_with_image:
                    case R.layout.collapsing_app_bar_no_image:
                        useCollapsingToolbar = true;
                        break;
                    default:
                        useCollapsingToolbar = false;
                        break;
                }
                // Class.cast throws ClassCastException when the binding is some other binding
                // type.
                final ItemBinding castedBinding = getBinding(binding);
                final ConstraintLayout transitionView = castedBinding.itemRoot;
                if (transitionView != null) {
                    // The item id makes the name unique per cell; for example, itemId 7 gives
                    // "item_root_7", and the title below becomes "item_title_7".
                    ViewCompat.setTransitionName(transitionView, "item_root_" + itemId);
                }
                // These are the window's status and navigation bar background views. They are
                // paired with the platform's standard transition names for those bars.
                View statusBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBackground = findViewById(android.R.id.navigationBarBackground);
                List<Pair<View, String>> participants = new ArrayList<Pair<View, String>>(8);
                final TextView transitionTextView = castedBinding.itemTitle;
                if (transitionTextView != null) {
                    ViewCompat.setTransitionName(transitionTextView, "item_title_" + itemId);
                    // The title view is paired with the toolbar transition name chosen from the
                    // target's app bar layout above.
                    participants.add(Pair.create(transitionTextView, useCollapsingToolbar ? "collapsing_toolbar" : "toolbar"));
                }
                participants.add(Pair.create(statusBackground, "android:status:background"));
                participants.add(Pair.create(navigationBackground, "android:navigation:background"));
                participants.add(Pair.create(toolbar, "toolbar"));
                participants.toArray(new Pair[participants.size()]);
            }
            //
            // start the new activity
            //
            ActivityStarter.startActivity(this, classes[position]);
            // Reset only after a valid position has started an activity; clicks outside the class
            // list leave NavigationState untouched.
            NavigationState.pending = false;
            NavigationState.count = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemHolder itemHolder) {
        // Unpacks the holder's adapter position, item id and binding, so both click entry points
        // share one path.
        onItemClick(view, itemHolder.getAdapterPosition(), itemHolder.getItemId(), itemHolder.binding);
    }

    /**
     * Walks the tree depth first, clearing each background drawable's callback. Each ViewGroup's
     * children are visited before removeAllViews runs, because removing them first would leave
     * nothing to recurse into.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    public ItemBinding getBinding(ViewDataBinding binding) {
        // A null binding passes through Class.cast as null.
        return ItemBinding.class.cast(binding);
    }

    public Class<ItemBinding> getItemBindingClass() {
        return ItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

}
