// Stand-in for the Mapbox Maps SDK 9 (raster layer): the real SDK's layers live in native code
// that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String id, String sourceId) { super(id, sourceId); }
}
