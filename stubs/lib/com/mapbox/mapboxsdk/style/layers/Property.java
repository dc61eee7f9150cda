// Stand-in for the Mapbox Maps SDK 9 (layer property constants): the real SDK's style classes need
// native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String NONE = "none";
    public static final String VISIBLE = "visible";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";

    private Property() {
    }
}
