// Stand-in for the Mapbox Maps SDK 9 (offline region error): the real SDK's offline database needs
// native code that ships only for Android devices, so this build uses its own. The stand-in's
// downloads fetch nothing, so they never fail and nothing creates one of these.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private final String message;

    private OfflineRegionError(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
