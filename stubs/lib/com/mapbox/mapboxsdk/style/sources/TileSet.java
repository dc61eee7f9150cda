// Stand-in for the Mapbox Maps SDK 9 (TileJSON tile set): the real SDK's sources live in native
// code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    private final String tilejson;
    private final String[] tiles;
    private String scheme = "xyz";

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public String getScheme() { return scheme; }
    public void setScheme(String scheme) { this.scheme = scheme; }
}
