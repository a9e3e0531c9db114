package com.valratro.walkeer.onmiwaylily;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on tablets, recomputes the column count from the RecyclerView width
 * when attached, or after the first layout if the view has no width yet.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        // The search starts from the default count; super keeps the chosen count from replacing it.
        int modifiedNumberOfColumns = computeSpanCount(spanCount);
        super.setSpanCount(modifiedNumberOfColumns);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }


    /**
     * On tablets, picks the column count whose column width in the recycler view
     * comes closest to screen width / defaultColCount.
     * @param defaultColCount   // Column count used when no better choice is made
     * @return                  // The chosen column count; the default if the view
     *                          // is not attached, not laid out yet or not on a tablet
     */
    protected final int computeSpanCount(int defaultColCount)
    {
        int bestColCount = defaultColCount;
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView != null)
        {
            // A width of 0 means the view is not laid out. The default is returned now, and the
            // listener retries after layout.
            if (recyclerView.getWidth() != 0)
            {
                Context context = recyclerView.getContext();
                if (ScreenUtils.isTablet(context)) {

                    // Portrait screen width, which is less or equal to the other measure
                    int screenWidth = ScreenUtils.getScreenWidth(context);
                    // Recycler view's relevant width, which varies with tablet layout and orientation
                    int rvWidth =  recyclerView.getWidth();
                    // Ideal column width
                    int idealColWdt = screenWidth/defaultColCount;

                    // Example: screen width 800, default 2, ideal width 400, rvWidth 1280. Col 2
                    // gives 240, col 3 gives 26 (best), col 4 gives -80, which is larger, so the
                    // search stops at 3.
                    int bestColWdt = Integer.MAX_VALUE;             // Closest to ideal experiment yet
                    int decreasing = Integer.MAX_VALUE;             // Previous difference; stop once it grows
                    final int MAX_COLS = 9;                         // Number of column counts tried
                    // Never fewer columns than the default, and at most 9 counts tried.
                    // defaultColCount must be at least 1, or the ideal width divides by zero.
                    for (int col = defaultColCount; col < (defaultColCount+MAX_COLS); ++col) {
                        int thisColWdt = rvWidth/col-idealColWdt;
                        if (Math.abs(thisColWdt) < Math.abs(bestColWdt)) {
                            bestColWdt = thisColWdt;
                            bestColCount = col;
                        } else if (Math.abs(thisColWdt) > Math.abs(decreasing)) break;

                        decreasing = thisColWdt;
                    }

                }
            }
            else
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        return bestColCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Removed first so the listener runs only once. Before API 16 only the older method
            // name exists.
            if (Build.VERSION.SDK_INT < 16)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Assumes the RecyclerView still uses a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int modifiedNumberOfColumns = computeSpanCount(spanCount);
            if (gridLayoutManager == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(modifiedNumberOfColumns); // keeps the default
            else
                gridLayoutManager.setSpanCount(modifiedNumberOfColumns);
        }
    }

}
