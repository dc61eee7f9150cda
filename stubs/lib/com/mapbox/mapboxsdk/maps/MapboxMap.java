// Stand-in for the Mapbox Maps SDK 9 (the map): the real SDK's map needs native code that ships
// only for Android devices, so this build uses its own. It keeps the camera (clamped to the zoom
// range and the target bounds), the style, the listeners and the location component, projects
// with Web Mercator and answers feature queries from the GeoJSON sources of the visible layers.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the camera, style and listeners in plain Java; unlike the SDK map, whose camera changes
 * run through its renderer and may be animated over frames, each change here takes effect within
 * the call and reaches the move and idle listeners before it returns.
 */
public final class MapboxMap {
    private static final double MAX_LATITUDE = 85.05112878;
    /** Half the side, in pixels, of the box a point query searches. */
    private static final float QUERY_TOLERANCE = 8f;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnCameraMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new CopyOnWriteArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).bearing(0).tilt(0).build();
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds targetBounds;
    private Style style;
    private Style.Builder styleLoading;
    private boolean destroyed;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public LocationComponent getLocationComponent() { return locationComponent; }
    public float getWidth() { return mapView.getWidth(); }
    public float getHeight() { return mapView.getHeight(); }

    // camera

    public CameraPosition getCameraPosition() { return camera; }
    public void setCameraPosition(CameraPosition position) { moveTo(position); }
    public void moveCamera(CameraUpdate update) { moveTo(update.getCameraPosition(this)); }
    /** Moves at once, as moveCamera does: this stand-in has no frames to animate. */
    public void animateCamera(CameraUpdate update) { moveTo(update.getCameraPosition(this)); }

    public void setMinZoomPreference(double zoom) { minZoom = zoom; camera = constrain(camera); }
    public void setMaxZoomPreference(double zoom) { maxZoom = zoom; camera = constrain(camera); }
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) { targetBounds = bounds; camera = constrain(camera); }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) { moveListeners.add(listener); }
    public void removeOnCameraMoveListener(OnCameraMoveListener listener) { moveListeners.remove(listener); }
    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

    /** Applies the position (unset parts keep their values), then tells the move and idle listeners. */
    private void moveTo(CameraPosition position) {
        camera = constrain(position);
        for (OnCameraMoveListener listener : moveListeners) listener.onCameraMove();
        for (OnCameraIdleListener listener : idleListeners) listener.onCameraIdle();
    }

    private CameraPosition constrain(CameraPosition position) {
        LatLng target = position.target != null ? position.target : camera.target;
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.getLatitude()));
        double longitude = target.getLongitude() - Math.floor((target.getLongitude() + 180) / 360) * 360;
        if (targetBounds != null) {
            LatLng ne = targetBounds.getNorthEast(), sw = targetBounds.getSouthWest();
            latitude = Math.max(sw.getLatitude(), Math.min(ne.getLatitude(), latitude));
            longitude = Math.max(sw.getLongitude(), Math.min(ne.getLongitude(), longitude));
        }
        double zoom = position.zoom >= 0 ? position.zoom : camera.zoom;
        return new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(Math.max(minZoom, Math.min(maxZoom, zoom)))
                .bearing(position.bearing >= 0 ? position.bearing : camera.bearing)
                .tilt(position.tilt >= 0 ? position.tilt : camera.tilt)
                .build();
    }

    // style

    /** Loads the style; until it has loaded, getStyle callers wait for it. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        style = null;
        styleLoading = builder;
        builder.load(newStyle -> {
            if (destroyed || styleLoading != builder) return;
            styleLoading = null;
            style = newStyle;
            if (loaded != null) loaded.onStyleLoaded(newStyle);
            List<Style.OnStyleLoaded> waiters = new ArrayList<>(styleWaiters);
            styleWaiters.clear();
            for (Style.OnStyleLoaded waiter : waiters) waiter.onStyleLoaded(newStyle);
        });
    }

    /** Calls back at once when the style has loaded, else when it does. */
    public void getStyle(Style.OnStyleLoaded loaded) {
        if (style != null) loaded.onStyleLoaded(style);
        else styleWaiters.add(loaded);
    }

    // clicks

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }
    public void removeOnMapClickListener(OnMapClickListener listener) { clickListeners.remove(listener); }
    public void addOnMapLongClickListener(OnMapLongClickListener listener) { longClickListeners.add(listener); }

    /** A tap from the MapView: the click listeners in order, until one consumes it. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : clickListeners) if (listener.onMapClick(latLng)) return;
    }

    void onLongPress(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : longClickListeners) if (listener.onMapLongClick(latLng)) return;
    }

    void onDestroy() {
        destroyed = true;
        styleWaiters.clear();
    }

    // queries

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        // A point query searches a fixed box of 16 by 16 pixels whatever the feature's drawn size,
        // where the SDK tests the point against what it has drawn, such as a line's width or an
        // icon's extent.
        return queryRenderedFeatures(new RectF(point.x - QUERY_TOLERANCE, point.y - QUERY_TOLERANCE,
                point.x + QUERY_TOLERANCE, point.y + QUERY_TOLERANCE), layerIds);
    }

    /**
     * The features of the named layers (all layers when none are named) that are visible, have a
     * GeoJSON source and whose geometry on screen touches the box; the topmost layer first.
     */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) return found;
        List<String> wanted = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        Collections.reverse(layers);
        for (Layer layer : layers) {
            if (wanted != null && !wanted.contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().value) || layer.getSourceId() == null) continue;
            Source source = style.getSourceAs(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            // Every feature of the source is tested, with the layer's filter and its minimum and
            // maximum zoom ignored, which the SDK applies because it answers only with what is
            // drawn.
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (feature.geometry() != null && touches(feature.geometry(), box)) found.add(feature);
            }
        }
        return found;
    }

    private boolean touches(Geometry geometry, RectF box) {
        if (geometry instanceof Point) return touches(Collections.singletonList((Point) geometry), box);
        if (geometry instanceof MultiPoint) {
            for (Point point : ((MultiPoint) geometry).coordinates()) if (touches(Collections.singletonList(point), box)) return true;
        } else if (geometry instanceof LineString) {
            return touches(((LineString) geometry).coordinates(), box);
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) if (touches(line, box)) return true;
        } else if (geometry instanceof Polygon) {
            return polygonTouches(((Polygon) geometry).coordinates(), box);
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) if (polygonTouches(polygon, box)) return true;
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) if (touches(part, box)) return true;
        }
        return false;
    }

    /** Whether the polyline (or single point) crosses or lies in the box. */
    private boolean touches(List<Point> line, RectF box) {
        PointF previous = null;
        for (Point point : line) {
            PointF current = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            if (segmentTouches(previous != null ? previous : current, current, box)) return true;
            previous = current;
        }
        return false;
    }

    /** Edges in the box, or the box's centre inside the outer ring and outside the holes. */
    private boolean polygonTouches(List<List<Point>> rings, RectF box) {
        boolean inside = false;
        for (int i = 0; i < rings.size(); i++) {
            if (touches(rings.get(i), box)) return true;
            boolean inRing = contains(rings.get(i), box.centerX(), box.centerY());
            inside = i == 0 ? inRing : inside && !inRing;
        }
        return inside;
    }

    private boolean contains(List<Point> ring, float x, float y) {
        boolean inside = false;
        PointF previous = null;
        for (Point point : ring) {
            PointF current = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            if (previous != null && (current.y > y) != (previous.y > y)
                    && x < (previous.x - current.x) * (y - current.y) / (previous.y - current.y) + current.x) {
                inside = !inside;
            }
            previous = current;
        }
        return inside;
    }

    /** Liang-Barsky clipping of the segment a-b against the box. */
    private static boolean segmentTouches(PointF a, PointF b, RectF box) {
        float dx = b.x - a.x, dy = b.y - a.y;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
        float t0 = 0, t1 = 1;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else if (p[i] < 0) {
                t0 = Math.max(t0, q[i] / p[i]);
            } else {
                t1 = Math.min(t1, q[i] / p[i]);
            }
        }
        return t0 <= t1;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }
}
