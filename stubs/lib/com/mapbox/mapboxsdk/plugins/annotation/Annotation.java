// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own.
package com.mapbox.mapboxsdk.plugins.annotation;

/** An annotation with the id its manager handed out. */
public abstract class Annotation {
    private final long id;

    Annotation(long id) {
        this.id = id;
    }

    public long getId() { return id; }
}
