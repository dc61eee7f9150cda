// Stand-in for the Mapbox Maps SDK 9 (screen projection): the real SDK's map needs native code that
// ships only for Android devices, so this build uses its own. Web Mercator with 256-pixel tiles at
// the camera zoom, the camera target at the centre of the MapView and the map turned by the
// camera bearing (tilt is not drawn).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private static final double TILE_SIZE = 256;
    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double world = TILE_SIZE * Math.pow(2, camera.zoom);
        double dx = (x(latLng.getLongitude()) - x(camera.target.getLongitude())) * world;
        double dy = (y(latLng.getLatitude()) - y(camera.target.getLatitude())) * world;
        dx -= Math.rint(dx / world) * world; // the shorter way round the world
        double b = Math.toRadians(camera.bearing);
        return new PointF((float) (map.getWidth() / 2 + dx * Math.cos(b) + dy * Math.sin(b)),
                (float) (map.getHeight() / 2 - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double world = TILE_SIZE * Math.pow(2, camera.zoom);
        double sx = point.x - map.getWidth() / 2, sy = point.y - map.getHeight() / 2;
        double b = Math.toRadians(camera.bearing);
        double x = x(camera.target.getLongitude()) + (sx * Math.cos(b) - sy * Math.sin(b)) / world;
        double y = y(camera.target.getLatitude()) + (sx * Math.sin(b) + sy * Math.cos(b)) / world;
        double lon = x * 360 - 180;
        lon -= Math.floor((lon + 180) / 360) * 360;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), lon);
    }

    /** Longitude as a fraction of the world's width from the antimeridian. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height from the top. */
    private static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }
}
