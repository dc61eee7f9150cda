// Stand-in for the Mapbox Maps SDK 9 (location camera tracking listener): the real SDK's location
// component needs native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {
    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
