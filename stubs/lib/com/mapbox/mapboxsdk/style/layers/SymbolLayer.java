// Stand-in for the Mapbox Maps SDK 9 (symbol layer): the real SDK's layers live in native code
// that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) { super(id, sourceId); }

    public PropertyValue<Float> getIconSize() { return property("icon-size", 1f); }
    public PropertyValue<Float> getTextSize() { return property("text-size", 16f); }
}
