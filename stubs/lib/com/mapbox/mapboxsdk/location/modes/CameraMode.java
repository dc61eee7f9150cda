// Stand-in for the Mapbox Maps SDK 9 (location camera modes): the real SDK's location component
// needs native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    /** The camera does not follow the location. */
    public static final int NONE = 8;
    /** The camera follows the location. */
    public static final int TRACKING = 24;
    /** The camera follows the location and turns with the GPS bearing. */
    public static final int TRACKING_GPS = 34;

    private CameraMode() {
    }
}
