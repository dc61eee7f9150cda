// Stand-in for the Mapbox Maps SDK 9 (location puck options): the real SDK's location component
// needs native code that ships only for Android devices, so this build uses its own. The options
// keep their values; this stand-in draws no puck.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

/**
 * Keeps the puck settings the builder collects but offers no way to read them back, unlike the SDK
 * class, which has a getter for each.
 */
public final class LocationComponentOptions {
    private final int foregroundDrawable, backgroundDrawable, foregroundDrawableStale, backgroundDrawableStale;
    private final int bearingDrawable, gpsDrawable;
    private final float elevation;
    private final Boolean compassAnimationEnabled;
    private final int[] padding;

    private LocationComponentOptions(Builder b) {
        foregroundDrawable = b.foregroundDrawable;
        backgroundDrawable = b.backgroundDrawable;
        foregroundDrawableStale = b.foregroundDrawableStale;
        backgroundDrawableStale = b.backgroundDrawableStale;
        bearingDrawable = b.bearingDrawable;
        gpsDrawable = b.gpsDrawable;
        elevation = b.elevation;
        compassAnimationEnabled = b.compassAnimationEnabled;
        padding = b.padding;
    }

    /**
     * The context is ignored, so every field starts at zero, false or no padding, where the SDK
     * builder starts from its location component style's defaults.
     */
    public static Builder builder(Context context) { return new Builder(); }

    public static final class Builder {
        private int foregroundDrawable, backgroundDrawable, foregroundDrawableStale, backgroundDrawableStale;
        private int bearingDrawable, gpsDrawable;
        private float elevation;
        private Boolean compassAnimationEnabled = false;
        private int[] padding = {0, 0, 0, 0};

        private Builder() {
        }

        public Builder foregroundDrawable(int resId) { foregroundDrawable = resId; return this; }
        public Builder backgroundDrawable(int resId) { backgroundDrawable = resId; return this; }
        public Builder foregroundDrawableStale(int resId) { foregroundDrawableStale = resId; return this; }
        public Builder backgroundDrawableStale(int resId) { backgroundDrawableStale = resId; return this; }
        public Builder bearingDrawable(int resId) { bearingDrawable = resId; return this; }
        public Builder gpsDrawable(int resId) { gpsDrawable = resId; return this; }
        public Builder elevation(float elevation) { this.elevation = elevation; return this; }
        public Builder compassAnimationEnabled(Boolean enabled) { compassAnimationEnabled = enabled; return this; }
        public Builder padding(int[] padding) { this.padding = padding.clone(); return this; }

        public LocationComponentOptions build() { return new LocationComponentOptions(this); }
    }
}
