/*
 * Picks a grid column count to fit the attached RecyclerView's actual width in portrait. On attach
 * it keeps a weak reference to the view and reapplies the count; if the view has no width yet, a
 * one-shot layout listener repeats the calculation after layout. Each result goes through
 * setSpanCount, so it becomes the stored default for the next calculation.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView rv) { this.recyclerView =  rv; }

        @Override public final void onGlobalLayout() {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists; removing
            // first makes the listener run once.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * Starts empty, so calculateSpanCount returns the default until the manager is attached.
     */
    protected WeakReference<RecyclerView> attachedRecyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the value so later calculations start from it.
        this.spanCount = spanCount;
    }


    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedRecyclerView = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so calculations made while detached return the default.
        attachedRecyclerView = new WeakReference<>(null);
    }

    // Calculate # of rows / columns based on the ideal / target row/column width. We look at each
    // possible number of rows (from the default number to the default plus 8). Then we pick the
    // number of rows that produce a width nearest to our ideal.
    protected final int calculateSpanCount(final int defaultSpanCount) {
        RecyclerView recyclerView = attachedRecyclerView.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // A zero width means the view has not been laid out yet.
        if (recyclerView.getWidth() == 0) {
            // Recalculate once the recycler view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isPortrait(context)) {
            final int width = recyclerView.getWidth();
            // Example: display 1080 and default 2 give an ideal column width of 540.
            final int idealRowWidth = DisplayUtils.getDisplayWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            int narrowestDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Tries counts from the default up to the default plus 8. For a 1000-wide view, 2
            // columns gives 500 (diff 40) and 3 columns gives 333 (diff 207); the difference has
            // grown, so the loop returns 2.
            for (int i = 0; i < 9; i++) {
                int ratio = width / (defaultSpanCount + i);
                int diff = Math.abs(ratio - idealRowWidth);
                if (diff < narrowestDiff) {
                    spanCount = defaultSpanCount + i;
                    narrowestDiff = diff;
                } else if (diff > prevDiff){
                    return spanCount;
                }
                prevDiff = diff;
            }
            return spanCount;
        } else {
            // In landscape the default count is kept unchanged.
            return defaultSpanCount;
        }
    }
}
