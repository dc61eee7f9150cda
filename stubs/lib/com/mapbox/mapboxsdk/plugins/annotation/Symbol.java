// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol extends Annotation {
    private LatLng latLng;
    final String iconImage;
    final Float[] iconOffset;
    final boolean draggable;

    Symbol(long id, LatLng latLng, String iconImage, Float[] iconOffset, boolean draggable) {
        super(id);
        this.latLng = latLng;
        this.iconImage = iconImage;
        this.iconOffset = iconOffset;
        this.draggable = draggable;
    }

    public LatLng getLatLng() { return latLng; }
    public void setLatLng(LatLng latLng) { this.latLng = latLng; }
}
