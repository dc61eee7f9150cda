// Stand-in for the Mapbox Maps SDK 9 (location component activation options): the real SDK's
// location component needs native code that ships only for Android devices, so this build uses
// its own.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {
    final Context context;
    final Style style;
    final LocationComponentOptions options;

    private LocationComponentActivationOptions(Builder builder) {
        context = builder.context;
        style = builder.style;
        options = builder.options;
    }

    public static Builder builder(Context context, Style style) { return new Builder(context, style); }

    public static final class Builder {
        private final Context context;
        private final Style style;
        private LocationComponentOptions options;

        private Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) { this.options = options; return this; }

        public LocationComponentActivationOptions build() { return new LocationComponentActivationOptions(this); }
    }
}
