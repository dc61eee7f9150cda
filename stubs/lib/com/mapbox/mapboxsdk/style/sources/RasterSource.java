// Stand-in for the Mapbox Maps SDK 9 (raster source): the real SDK's sources live in native code
// that ships only for Android devices, so this build uses its own. It keeps its tile set and size.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }
}
