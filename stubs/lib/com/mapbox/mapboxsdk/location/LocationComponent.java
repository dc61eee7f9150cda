// Stand-in for the Mapbox Maps SDK 9 (location component): the real SDK's location component needs
// native code that ships only for Android devices, so this build uses its own. It draws no puck:
// it takes locations from its LocationEngine (the best engine of mapbox-android-core unless one is
// set) while enabled, keeps the last one, and moves the map's camera to it in the tracking modes.
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;
import android.util.Log;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationComponent {
    private static final String TAG = "Mbgl-LocationComponent";
    private static final int RENDER_MODE_NORMAL = 18;

    private final MapboxMap map;
    private final List<OnCameraTrackingChangedListener> trackingListeners = new CopyOnWriteArrayList<>();
    private final LocationEngineCallback<LocationEngineResult> engineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result != null && result.getLastLocation() != null) update(result.getLastLocation());
        }

        @Override
        public void onFailure(Exception exception) {
            Log.e(TAG, "Failed to obtain location update", exception);
        }
    };
    private LocationComponentActivationOptions activation;
    private LocationEngine engine;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RENDER_MODE_NORMAL;
    private Location lastKnownLocation;

    public LocationComponent(MapboxMap map) {
        this.map = map;
    }

    /** Takes the options, and the best location engine when it has none yet. */
    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activation = options;
        if (engine == null) setLocationEngine(LocationEngineProvider.getBestLocationEngine(options.context));
    }

    public boolean isLocationComponentActivated() { return activation != null; }
    public boolean isLocationComponentEnabled() { return enabled; }

    /** Enabled, the component listens to its engine. */
    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) listen();
        else if (engine != null) engine.removeLocationUpdates(engineCallback);
    }

    public int getCameraMode() { return cameraMode; }

    /** Tells the tracking listeners of a change, and that tracking is dismissed when it stops. */
    public void setCameraMode(int cameraMode) {
        checkActivated();
        if (this.cameraMode == cameraMode) return;
        boolean wasTracking = tracking();
        this.cameraMode = cameraMode;
        for (OnCameraTrackingChangedListener listener : trackingListeners) listener.onCameraTrackingChanged(cameraMode);
        if (wasTracking && !tracking()) {
            for (OnCameraTrackingChangedListener listener : trackingListeners) listener.onCameraTrackingDismissed();
        }
        follow();
    }

    public int getRenderMode() { return renderMode; }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public void addOnCameraTrackingChangedListener(OnCameraTrackingChangedListener listener) { trackingListeners.add(listener); }

    public Location getLastKnownLocation() {
        checkActivated();
        return lastKnownLocation;
    }

    public void forceLocationUpdate(Location location) {
        checkActivated();
        update(location);
    }

    public LocationEngine getLocationEngine() { return engine; }

    public void setLocationEngine(LocationEngine engine) {
        if (this.engine != null) this.engine.removeLocationUpdates(engineCallback);
        this.engine = engine;
        if (enabled) listen();
    }

    private void listen() {
        if (engine == null) return;
        try {
            engine.requestLocationUpdates(new LocationEngineRequest.Builder(1000)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build(), engineCallback, Looper.getMainLooper());
            engine.getLastLocation(engineCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission missing", e);
        }
    }

    private void update(Location location) {
        lastKnownLocation = location;
        follow();
    }

    private boolean tracking() { return cameraMode >= CameraMode.TRACKING; }

    /** In a tracking mode, moves the camera to the last location (and, in TRACKING_GPS, to its bearing). */
    private void follow() {
        if (!enabled || !tracking() || lastKnownLocation == null) return;
        CameraPosition.Builder position = new CameraPosition.Builder()
                .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        if (cameraMode == CameraMode.TRACKING_GPS && lastKnownLocation.hasBearing()) position.bearing(lastKnownLocation.getBearing());
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
    }

    private void checkActivated() {
        if (activation == null) {
            throw new IllegalStateException("The LocationComponent has to be activated with activateLocationComponent before any other methods are invoked.");
        }
    }
}
