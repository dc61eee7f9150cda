// Stand-in for the Mapbox Maps SDK 9 (camera update): the real SDK's camera lives in native code
// that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/** A change of camera: the position it leads to from the map's current one. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
