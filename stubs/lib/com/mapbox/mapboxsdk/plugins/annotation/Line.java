// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.ArrayList;
import java.util.List;

public class Line extends Annotation {
    private List<LatLng> latLngs;
    final String lineColor;
    final Float lineWidth;

    Line(long id, List<LatLng> latLngs, String lineColor, Float lineWidth) {
        super(id);
        this.latLngs = latLngs;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
    }

    public List<LatLng> getLatLngs() { return latLngs; }
    public void setLatLngs(List<LatLng> latLngs) { this.latLngs = new ArrayList<>(latLngs); }
}
