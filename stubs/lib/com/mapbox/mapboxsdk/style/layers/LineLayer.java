// Stand-in for the Mapbox Maps SDK 9 (line layer): the real SDK's layers live in native code
// that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String id, String sourceId) { super(id, sourceId); }
}
