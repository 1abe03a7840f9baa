package com.lantavel.mariahcarey.christmas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, picks a span count whose column width is close to what the base count would give
 * across the full screen width.
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. It starts empty, so
     * calculateSpanCount returns the input unchanged before attachment.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Last value passed to setSpanCount. After an attach this is the computed count.
     */
    protected int spanCount;
    /**
     * The column count given to the constructor, the base of every calculation, so that the
     * count stays the same however often the view is attached again.
     */
    protected final int columnCount;


    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {


        private RecyclerView recyclerView;


        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so that it runs only once per deferral.
            // removeGlobalOnLayoutListener is the pre-Jelly Bean name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // retry calculating the span count
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            // Goes through the overridden setSpanCount, so the spanCount field is updated too.
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }


    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef =
                new WeakReference<RecyclerView>(view);
        // The constructor's column count is the base here, not the last computed count.
        setSpanCount(calculateSpanCount(columnCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    /**
     * Tries the input span count and up to 8 more columns and chooses the span count whose column
     * width comes closest to the ideal column width. If the view has not been laid out yet, the
     * calculation is repeated after the next layout.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return spanCount;
        }
        // Width 0 means the view has not been laid out yet. The calculation is retried after the
        // next global layout.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return spanCount;
        }
        Context context = view.getContext();
        if (ScreenUtils.isLandscape(context)) {
            final int viewWidth = view.getWidth();
            // spanCount must be at least 1 here because it is the divisor. Example: screen 1920,
            // base 3 gives an ideal width of 640.
            final int idealColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            int bestSpanCount = spanCount;
            int bestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            // Tries spanCount through spanCount + 8. Example with view width 2400 and ideal 640: 3
            // gives 800 (difference 160), 4 gives 600 (40, best), 5 gives 480 (160, worse than
            // 40), so the loop stops and 4 is returned.
            for (int i = 0; i < 9; ++i) {
                int trySpanCount = spanCount + i;
                int tryColumnWidth = viewWidth / trySpanCount;
                int difference = Math.abs(tryColumnWidth - idealColumnWidth);
                if (difference < bestDifference) {
                    bestSpanCount = trySpanCount;
                    bestDifference = difference;
                } else if (difference > previousDifference) {
                    // abort if the solution is getting worse
                    break;
                }
                // Compared against the last try rather than the best, so the loop stops at the
                // first step that gets worse.
                previousDifference = difference;
            }
            return bestSpanCount;
        } else {
            // Portrait keeps the given span count.
            return spanCount;
        }
    }
}
