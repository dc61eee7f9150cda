// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class LineManager extends AnnotationManager<Line> {
    public LineManager(MapView mapView, MapboxMap map, Style style) {
        super(mapView, map, style);
    }

    public Line create(LineOptions options) { return add(options.build(nextId())); }
}
