// Stand-in for the Mapbox Maps SDK 9 (map-ready callback): the real SDK's map needs native code
// that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
