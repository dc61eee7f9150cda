// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.ArrayList;
import java.util.List;

public class LineOptions {
    private List<LatLng> latLngs = new ArrayList<>();
    private String lineColor = "rgba(0, 0, 0, 1)";
    private Float lineWidth = 1f;

    public LineOptions withLatLngs(List<LatLng> latLngs) { this.latLngs = new ArrayList<>(latLngs); return this; }
    public LineOptions withLineColor(String lineColor) { this.lineColor = lineColor; return this; }
    public LineOptions withLineWidth(Float lineWidth) { this.lineWidth = lineWidth; return this; }

    Line build(long id) { return new Line(id, latLngs, lineColor, lineWidth); }
}
