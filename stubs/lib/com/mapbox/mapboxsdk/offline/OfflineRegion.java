// Stand-in for the Mapbox Maps SDK 9 (offline region): the real SDK's offline database needs native
// code that ships only for Android devices, so this build uses its own. An active region "downloads"
// its tile pyramid one zoom level per step on a background thread (no tiles are fetched), and
// reports each step to its observer on the main looper until it is complete.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    private static final long STEP_MILLIS = 50;

    private final OfflineManager manager;
    final long id;
    final OfflineTilePyramidRegionDefinition definition;
    final byte[] metadata;
    long completed;
    private int state = STATE_INACTIVE;
    private volatile OfflineRegionObserver observer;
    private Thread download;

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata, long completed) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.completed = completed;
    }

    public OfflineTilePyramidRegionDefinition getDefinition() { return definition; }
    public byte[] getMetadata() { return metadata; }
    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    /** STATE_ACTIVE starts (or resumes) the download, STATE_INACTIVE pauses it. */
    public void setDownloadState(int state) {
        synchronized (manager) {
            this.state = state;
            if (state == STATE_ACTIVE && download == null) {
                download = new Thread(this::download, "offline-region-" + id);
                download.start();
            } else if (state == STATE_INACTIVE && download != null) {
                download.interrupt();
                download = null;
            }
        }
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        manager.post(() -> callback.onStatus(status));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        setDownloadState(STATE_INACTIVE);
        manager.remove(this);
        manager.post(callback::onDelete);
    }

    private OfflineRegionStatus status() {
        synchronized (manager) {
            return new OfflineRegionStatus(state, completed, definition.tileCount());
        }
    }

    /** Completes the zoom levels not yet done, one per step; an already complete region reports once. */
    private void download() {
        long done = 0;
        boolean stepped = false;
        for (int zoom = definition.firstZoom(); zoom <= definition.lastZoom(); zoom++) {
            done += definition.tileCount(zoom);
            synchronized (manager) {
                if (done <= completed) continue;
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (manager) {
                if (download != Thread.currentThread()) return;
                completed = done;
                manager.save();
            }
            stepped = true;
            report();
        }
        synchronized (manager) {
            if (download == Thread.currentThread()) download = null;
        }
        if (!stepped) report();
    }

    private void report() {
        OfflineRegionStatus status = status();
        manager.post(() -> {
            OfflineRegionObserver current = observer;
            if (current != null) current.onStatusChanged(status);
        });
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
