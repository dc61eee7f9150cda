// Stand-in for the Mapbox Maps SDK 9 (map view): the real SDK's MapView renders through native code
// that ships only for Android devices, so this build uses its own. It draws no map: it is a
// FrameLayout for the app's views, hands out its MapboxMap, turns taps and long presses into map
// clicks, and keeps the camera across a saved instance state.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapboxMap map = new MapboxMap(this);
    private final GestureDetector gestures;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                map.onTap(new PointF(event.getX(), event.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                map.onLongPress(new PointF(event.getX(), event.getY()));
            }
        }, handler);
    }

    /** Delivers the map on the main looper, unless the view is destroyed first. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Restores the camera kept by onSaveInstanceState. */
    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(camera[0], camera[1]))
                    .zoom(camera[2]).bearing(camera[3]).tilt(camera[4]).build());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[] {
                camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.bearing, camera.tilt});
    }

    // Nothing is drawn, so starting, pausing and memory trimming change nothing.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Drops pending map deliveries and any style still loading. */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        map.onDestroy();
    }
}
