// Stand-in for the Mapbox Maps SDK 9 (offline region definition): the real SDK's offline database
// needs native code that ships only for Android devices, so this build uses its own. It spans the
// tiles of the bounds at each zoom from minZoom to maxZoom.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition {
    final String styleURL;
    final LatLngBounds bounds;
    final double minZoom;
    final double maxZoom;
    final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    public LatLngBounds getBounds() { return bounds; }

    int firstZoom() { return (int) Math.floor(minZoom); }
    int lastZoom() { return (int) Math.ceil(Math.min(maxZoom, 22)); }

    /** The number of 256-pixel Web Mercator tiles that cover the bounds at the zoom. */
    long tileCount(int zoom) {
        int n = 1 << zoom;
        long columns = tile(x(bounds.getNorthEast().getLongitude()), n) - tile(x(bounds.getSouthWest().getLongitude()), n) + 1;
        long rows = tile(y(bounds.getSouthWest().getLatitude()), n) - tile(y(bounds.getNorthEast().getLatitude()), n) + 1;
        return columns * rows;
    }

    /** The tiles of every zoom of the pyramid. */
    long tileCount() {
        long count = 0;
        for (int zoom = firstZoom(); zoom <= lastZoom(); zoom++) count += tileCount(zoom);
        return count;
    }

    private static int tile(double fraction, int n) { return Math.max(0, Math.min(n - 1, (int) Math.floor(fraction * n))); }
    private static double x(double longitude) { return (longitude + 180) / 360; }

    private static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }
}
