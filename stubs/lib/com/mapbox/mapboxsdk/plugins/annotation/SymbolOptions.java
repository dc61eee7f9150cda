// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private Float[] iconOffset = {0f, 0f};
    private boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) { this.latLng = latLng; return this; }
    public SymbolOptions withIconImage(String iconImage) { this.iconImage = iconImage; return this; }
    public SymbolOptions withIconOffset(Float[] iconOffset) { this.iconOffset = iconOffset; return this; }
    public SymbolOptions withDraggable(boolean draggable) { this.draggable = draggable; return this; }

    Symbol build(long id) { return new Symbol(id, latLng, iconImage, iconOffset, draggable); }
}
