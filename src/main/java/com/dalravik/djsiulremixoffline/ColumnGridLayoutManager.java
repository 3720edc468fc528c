/*
 * Grid layout manager that, in landscape, raises the span count so each column stays close to the
 * width it would have in portrait. The span set from outside is kept as the base, and
 * computeSpanCount derives the span actually used from that base, the attached RecyclerView's
 * width and ScreenUtils. The span is recomputed on attach; if the view has no width yet, a global
 * layout listener removes itself and applies the span once layout is done.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached RecyclerView alive; a cleared reference makes
     * computeSpanCount return its base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The recompute starts from the spanCount field, the span last set from outside. The
            // computed span goes straight to GridLayoutManager, so it does not become the base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries the base span plus 0 to 8 and picks the one whose column width is closest to the
     * portrait column width. Example: portrait width 1080 and base 2 give a target of 540; a 1920
     * wide view gives diffs 420, 100, 60 for spans 2, 3, 4, then 156 for 5, which stops the loop
     * and returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Each call made before layout registers another listener, and each listener applies its
        // own recompute.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute the span count once the layout is done
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            ColumnLayoutListener globalLayoutListener = new ColumnLayoutListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int currentItemWidth = recyclerView.getWidth();
            int optimumItemWidth = ScreenUtils.getPortraitWidth(context) / spanCount;
            int updatedSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;

            int minDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int testSpanCount = spanCount + i;
                // Integer division, so widths are rounded down before comparing.
                int testItemWidth = currentItemWidth / testSpanCount;
                int diff = Math.abs(testItemWidth - optimumItemWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    updatedSpanCount = testSpanCount;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return updatedSpanCount;
        }
        return spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach the span is no longer recomputed until the next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The span set from outside is mirrored here because computeSpanCount and the layout
        // listener read it as their base value.
        this.spanCount = spanCount;
    }
}
