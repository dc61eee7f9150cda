// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own. A manager keeps its annotations in creation order and hands out increasing ids;
// it draws nothing, so update has nothing to push.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationManager<T extends Annotation> {
    final MapView mapView;
    final MapboxMap map;
    final Style style;
    final List<T> annotations = new ArrayList<>();
    private long nextId;

    AnnotationManager(MapView mapView, MapboxMap map, Style style) {
        this.mapView = mapView;
        this.map = map;
        this.style = style;
    }

    long nextId() { return nextId++; }

    T add(T annotation) {
        annotations.add(annotation);
        return annotation;
    }

    /** Annotations are read where they are, so there is nothing to redraw. */
    public void update(T annotation) {
    }

    public void update(List<T> annotations) {
    }

    public void delete(T annotation) { annotations.remove(annotation); }
    public void delete(List<T> annotations) { this.annotations.removeAll(annotations); }
    public void deleteAll() { annotations.clear(); }
    public void onDestroy() { deleteAll(); }
}
