// Stand-in for the Mapbox Maps SDK 9 (com.mapbox.mapboxsdk.geometry.LatLngBounds): the real SDK's
// map classes need native code that ships only for Android devices, so this build uses its own.
package com.mapbox.mapboxsdk.geometry;

/** A latitude/longitude box, built from the points it must include. */
public class LatLngBounds {
    private final LatLng northEast;
    private final LatLng southWest;

    LatLngBounds(double north, double east, double south, double west) {
        northEast = new LatLng(north, east);
        southWest = new LatLng(south, west);
    }

    public LatLng getNorthEast() { return northEast; }
    public LatLng getSouthWest() { return southWest; }

    public static final class Builder {
        private double north = -90, south = 90, east = -180, west = 180;
        private int count;

        public Builder include(LatLng latLng) {
            north = Math.max(north, latLng.getLatitude());
            south = Math.min(south, latLng.getLatitude());
            east = Math.max(east, latLng.getLongitude());
            west = Math.min(west, latLng.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            if (count < 2) throw new IllegalStateException("Cannot create a LatLngBounds from " + count + " items");
            return new LatLngBounds(north, east, south, west);
        }
    }
}
