// Stand-in for the Mapbox Maps SDK 9 (style sources): the real SDK's sources live in native code
// that ships only for Android devices, so this build uses its own. The Style builds plain Sources
// for style-JSON source types without a class here.
package com.mapbox.mapboxsdk.style.sources;

public class Source {
    private final String id;

    public Source(String id) { this.id = id; }

    public String getId() { return id; }
}
