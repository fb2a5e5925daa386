/*
 * Checks that ColumnGridLayoutManager starts with the span count it was given and, once the first
 * layout runs, sets the column count from the list's width in portrait while keeping the default
 * in landscape.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ColumnGridLayoutManagerTest extends HostTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Screen width in pixels, the reference for list widths: a list twice as wide gives 3 × 2 = 6
     * columns.
     */
    private final int display = activity.getResources().getDisplayMetrics().widthPixels;

    // a screen with a RecyclerView of the given width and 3 default columns; the span count before
    // and after its first layout
    private int[] spanCounts(final int width) {
        final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(grid);
        final FrameLayout screen = new FrameLayout(activity);
        screen.addView(list, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(screen);
        // Read before the looper runs, so it is still the count passed to the constructor.
        final int before = grid.getSpanCount();
        // Running the main looper lets the pending layout pass happen, after which the count may
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        return new int[]{before, grid.getSpanCount()};
    }

    @Test
    public void portraitColumnsFollowTheWidthAfterLayout() {
        assertEquals(3, spanCounts(2 * display)[0]);
        assertEquals(6, spanCounts(2 * display)[1]);
        assertEquals(3, spanCounts(display)[1]);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsTheDefault() {
        // Under the land qualifier, even a list twice the screen width keeps the default 3.
        assertEquals(3, spanCounts(2 * display)[1]);
    }
}
