/*
 * Static helpers that read the current orientation and screen width from a context's resources.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The display facts that ColumnGridLayoutManager sizes its columns by.
 */
public final class DisplayUtils {
    /**
     * Landscape and undefined orientations both give false.
     */
    public static boolean isPortrait(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // the display's width in pixels
    public static int getDisplayWidth(final Context context) {
        // widthPixels follows the current orientation, so the value changes when the device
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
