// Stand-in for the Mapbox annotation plugin (mapbox-android-plugin-annotation-v9): the plugin
// draws through the Maps SDK's native code, which ships only for Android devices, so this build
// uses its own. Symbols are hit on screen by projection: a map click on one goes to the click
// listeners (the manager listens to map clicks from its creation on, like any map click
// listener), and a press on a draggable one that then moves drags it.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SymbolManager extends AnnotationManager<Symbol> {
    /** Half the side, in pixels, of the square around a symbol's icon centre that hits it. */
    private static final float HIT_SIZE = 20f;

    private final List<OnSymbolClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnSymbolDragListener> dragListeners = new CopyOnWriteArrayList<>();
    private final MapboxMap.OnMapClickListener clickResolver = this::onMapClick;
    private final int touchSlop;
    private Float iconPadding = 2f;
    private Boolean iconAllowOverlap = false;
    private Symbol pressed;
    private Symbol dragged;
    private PointF down;
    private PointF grab;

    public SymbolManager(MapView mapView, MapboxMap map, Style style) {
        super(mapView, map, style);
        touchSlop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
        map.addOnMapClickListener(clickResolver);
        mapView.setOnTouchListener(this::onTouch);
    }

    public Symbol create(SymbolOptions options) { return add(options.build(nextId())); }

    public List<Symbol> create(List<SymbolOptions> options) {
        List<Symbol> symbols = new ArrayList<>();
        for (SymbolOptions option : options) symbols.add(create(option));
        return symbols;
    }

    public void addClickListener(OnSymbolClickListener listener) { clickListeners.add(listener); }
    public void addDragListener(OnSymbolDragListener listener) { dragListeners.add(listener); }

    public Float getIconPadding() { return iconPadding; }
    public void setIconPadding(Float padding) { iconPadding = padding; }
    public Boolean getIconAllowOverlap() { return iconAllowOverlap; }
    public void setIconAllowOverlap(Boolean allowOverlap) { iconAllowOverlap = allowOverlap; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map.removeOnMapClickListener(clickResolver);
        mapView.setOnTouchListener(null);
    }

    /** The topmost (latest) symbol whose icon, moved by its offset, covers the point. */
    private Symbol symbolAt(PointF point) {
        for (int i = annotations.size() - 1; i >= 0; i--) {
            Symbol symbol = annotations.get(i);
            PointF centre = iconCentre(symbol);
            if (Math.abs(point.x - centre.x) <= HIT_SIZE && Math.abs(point.y - centre.y) <= HIT_SIZE) return symbol;
        }
        return null;
    }

    private PointF iconCentre(Symbol symbol) {
        PointF point = map.getProjection().toScreenLocation(symbol.getLatLng());
        point.offset(symbol.iconOffset[0], symbol.iconOffset[1]);
        return point;
    }

    private boolean onMapClick(LatLng latLng) {
        Symbol symbol = clickListeners.isEmpty() ? null : symbolAt(map.getProjection().toScreenLocation(latLng));
        if (symbol == null) return false;
        boolean consumed = false;
        for (OnSymbolClickListener listener : clickListeners) consumed |= listener.onAnnotationClick(symbol);
        return consumed;
    }

    /** Watches the MapView's touches; once a drag starts it takes the rest of the gesture. */
    private boolean onTouch(View view, MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Symbol hit = symbolAt(point);
                pressed = hit != null && hit.draggable ? hit : null;
                down = point;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null) {
                    if (pressed == null || Math.hypot(point.x - down.x, point.y - down.y) < touchSlop) return false;
                    dragged = pressed;
                    PointF centre = map.getProjection().toScreenLocation(dragged.getLatLng());
                    grab = new PointF(centre.x - down.x, centre.y - down.y);
                    cancelMapGesture();
                    for (OnSymbolDragListener listener : dragListeners) listener.onAnnotationDragStarted(dragged);
                }
                dragged.setLatLng(map.getProjection().fromScreenLocation(new PointF(point.x + grab.x, point.y + grab.y)));
                for (OnSymbolDragListener listener : dragListeners) listener.onAnnotationDrag(dragged);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Symbol finished = dragged;
                pressed = null;
                dragged = null;
                if (finished == null) return false;
                for (OnSymbolDragListener listener : dragListeners) listener.onAnnotationDragFinished(finished);
                return true;
            default:
                return dragged != null;
        }
    }

    /** Ends the MapView's own gesture (a pending long press) when a drag takes over. */
    private void cancelMapGesture() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, down.x, down.y, 0);
        mapView.onTouchEvent(cancel);
        cancel.recycle();
    }
}
