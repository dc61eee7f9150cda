// Stand-in for the Mapbox Maps SDK 9 (camera position): the real SDK's camera lives in native code
// that ships only for Android devices, so this build uses its own. A position built without a
// target, zoom, bearing or tilt (null or -1) keeps the map's current value when applied.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double bearing;
    public final double tilt;

    CameraPosition(LatLng target, double zoom, double bearing, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom = -1;
        private double bearing = -1;
        private double tilt = -1;

        public Builder() {
        }

        /** Starts from a whole position (used by the camera updates). */
        Builder(CameraPosition position) {
            target = position.target;
            zoom = position.zoom;
            bearing = position.bearing;
            tilt = position.tilt;
        }

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(double zoom) { this.zoom = zoom; return this; }
        public Builder bearing(double bearing) { this.bearing = (bearing % 360 + 360) % 360; return this; }
        public Builder tilt(double tilt) { this.tilt = Math.max(0, Math.min(60, tilt)); return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom, bearing, tilt); }
    }
}
