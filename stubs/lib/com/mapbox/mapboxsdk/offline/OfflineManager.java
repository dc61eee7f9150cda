// Stand-in for the Mapbox Maps SDK 9 (offline manager): the real SDK's offline database needs native
// code that ships only for Android devices, so this build uses its own. It keeps the regions (id,
// definition, metadata, completed tile count) as JSON in filesDir/mbgl-offline.db, the file the real
// SDK uses for its database, so they outlive the manager. Callbacks arrive on the main looper.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineManager {
    private static final String TAG = "Mbgl-OfflineManager";
    private static OfflineManager instance;

    private final Context context;
    private final File file;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long lastId;

    private OfflineManager(Context context) {
        this.context = context;
        file = new File(context.getFilesDir(), "mbgl-offline.db");
        load();
    }

    /** One manager per application; a new application (as in each test) reads the file again. */
    public static synchronized OfflineManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new OfflineManager(app);
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list;
        synchronized (this) {
            list = regions.toArray(new OfflineRegion[0]);
        }
        post(() -> callback.onList(list));
    }

    /**
     * Creation never fails in this stub, and none of these callbacks' onError methods is ever
     * called, unlike the SDK, which reports database errors through them.
     */
    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region;
        synchronized (this) {
            region = new OfflineRegion(this, ++lastId, definition, metadata, 0);
            regions.add(region);
            save();
        }
        post(() -> callback.onCreate(region));
    }

    /** Deletes every region and the file. */
    public void resetDatabase(FileSourceCallback callback) {
        synchronized (this) {
            for (OfflineRegion region : new ArrayList<>(regions)) region.setDownloadState(OfflineRegion.STATE_INACTIVE);
            regions.clear();
            if (file.exists() && !file.delete()) Log.w(TAG, "Could not delete " + file);
        }
        post(callback::onSuccess);
    }

    /** The stand-in keeps no ambient cache, so there is nothing to clear. */
    public void clearAmbientCache(FileSourceCallback callback) {
        post(callback::onSuccess);
    }

    void post(Runnable runnable) { main.post(runnable); }

    synchronized void remove(OfflineRegion region) {
        regions.remove(region);
        save();
    }

    synchronized void save() {
        try {
            JSONArray array = new JSONArray();
            for (OfflineRegion region : regions) {
                OfflineTilePyramidRegionDefinition definition = region.definition;
                LatLng ne = definition.bounds.getNorthEast(), sw = definition.bounds.getSouthWest();
                array.put(new JSONObject().put("id", region.id).put("styleURL", definition.styleURL)
                        .put("north", ne.getLatitude()).put("east", ne.getLongitude())
                        .put("south", sw.getLatitude()).put("west", sw.getLongitude())
                        .put("minZoom", definition.minZoom).put("maxZoom", definition.maxZoom)
                        .put("pixelRatio", (double) definition.pixelRatio)
                        .put("metadata", Base64.encodeToString(region.metadata, Base64.NO_WRAP))
                        .put("completed", region.completed));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Could not write " + file, e);
        }
    }

    private void load() {
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // A file in the SDK's own SQLite format is not JSON, so reading it fails here, the
            // error is only logged, and the manager starts with no regions.
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(json.getDouble("north"), json.getDouble("east")))
                        .include(new LatLng(json.getDouble("south"), json.getDouble("west"))).build();
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(json.getString("styleURL"),
                        bounds, json.getDouble("minZoom"), json.getDouble("maxZoom"), (float) json.getDouble("pixelRatio"));
                regions.add(new OfflineRegion(this, json.getLong("id"), definition,
                        Base64.decode(json.getString("metadata"), Base64.NO_WRAP), json.getLong("completed")));
                lastId = Math.max(lastId, json.getLong("id"));
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Could not read " + file, e);
        }
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(String message);
    }
}
