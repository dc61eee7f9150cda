// Stand-in for the Mapbox Maps SDK 9 (colour helpers): part of the SDK whose map classes need
// native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour as the style specification's "rgba(r, g, b, a)", alpha from 0 to 1. */
    public static String colorToRgbaString(int color) {
        String alpha = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US))
                .format(Color.alpha(color) / 255.0);
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", Color.red(color), Color.green(color), Color.blue(color), alpha);
    }
}
