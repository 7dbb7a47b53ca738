/*
 * GridLayoutManager that picks its column count from the RecyclerView's width each time it is
 * attached. Starting at the count given to the constructor, it tries up to nine counts upward and
 * keeps the one whose column width is closest to an ideal width from ThemeUtils. If the view has
 * no width yet, it installs a one-shot global layout listener that repeats the computation once
 * layout has run. When ThemeUtils.usesAdaptiveColumns is false, the constructor's count is kept.
 */
package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a detached view alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;
    // Column count given at construction; every computation starts from it.
    private final int baseSpanCount;

    /**
     * One-shot listener: it removes itself before recomputing, so later layouts do not reset the
     * count again.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
            // Recomputes from the base count, not the current one, so repeated attaches give the
            // same result for the same width.
            final int newSpanCount = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.baseSpanCount);
            layoutManager.setSpanCount(newSpanCount);
        }
    }

    /**
     * Returns the base count when there is no view or it has no width yet. Example with base 2 and
     * an ideal grid width of 1000, giving 500 per column: at width 1600, 2 columns gives 800 (diff
     * 300), 3 gives 533 (diff 33) and 4 gives 400 (diff 100). Diff 100 exceeds the previous 33, so
     * the loop stops and 3 is chosen.
     */
    protected final int computeSpanCount(final int initialSpanCount) {

        // number of column counts tried, starting at initialSpanCount
        final int maxColumns = 9;

        int idealColumnWidth = -1;
        int spanCount = initialSpanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) { return spanCount; }
        // Zero width means the view has not been laid out; the listener recomputes after layout.
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new SpanCountLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.usesAdaptiveColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // initialSpanCount must be nonzero, since it divides here and is the first divisor in
            // the loop.
            idealColumnWidth = ThemeUtils.getIdealGridWidth(context) / initialSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            for (int i = 0; i < maxColumns; ++i) {
                final int nColumns = initialSpanCount + i;
                int currentWidth = recyclerViewWidth / nColumns;
                final int diff = Math.abs(currentWidth - idealColumnWidth);
                if (diff < bestDiff) {
                    spanCount = nColumns;
                    bestDiff = diff;
                }
                else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
        }
        else {
            spanCount = initialSpanCount;
            recyclerView.getWidth();
        }

        return spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Recomputing on attach makes the count follow the width of the view it is attached to
        // now.
        recyclerRef = new WeakReference<RecyclerView>(view);
        int newSpanCount = computeSpanCount(baseSpanCount);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the spanCount field in step with the count held by GridLayoutManager.
        super.setSpanCount(spanCount);
        // Tracks the current count.
        this.spanCount = spanCount;
    }
}
