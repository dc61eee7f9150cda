/*
 * Runs offline map downloads and deletions as a foreground service, using the Mapbox
 * OfflineManager. Each request arrives as an intent with an int request code, and onStartCommand
 * handles it on the main dispatcher. An accepted job fills its queue under _lock, moves the
 * service to the foreground, then starts execDownload or execDelete on a background thread. During
 * a download, DOWNLOAD_THREAD_COUNT workers pop areas from one shared queue, and Mapbox callbacks
 * update the shared name and progress lists. A status thread broadcasts a snapshot every 500 ms
 * until the job flag clears, then the job sends a final broadcast and calls stopSelf.
 */
package jp.dordetia.nps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import jp.dordetia.nps.dto.map.MapDownloadArea
import jp.dordetia.nps.dto.map.MapDownloadServiceStatus
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapUtil
import jp.dordetia.nps.util.SGuideUtil
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A download or delete request is dropped while either job flag is set, so only one job at a time
 * starts from onStartCommand.
 */
class MapDownloadService : Service() {

    companion object {
        /**
         * Broadcast action sent by sendStatus; the MapDownloadServiceStatus snapshot rides under
         * CURRENT_STATUS_KEY.
         */
        val NOTIFY_CURRENT_STATUS_ACTION = Util.broadcastActionStr("map_download_service_current_status_action")
        /**
         * Int extra that picks the branch in onStartCommand. A missing extra becomes -1, the same
         * as UNKNOWN_REQUEST, and does nothing.
         */
        const val REQUEST_CODE = "request_code"
        const val DOWNLOAD_REQUEST = 0
        const val CURRENT_STATUS_REQUEST = 1
        const val DOWNLOAD_STOP_REQUEST = 2
        const val DELETE_REQUEST = 3
        const val UNKNOWN_REQUEST = -1
        /**
         * Parcelable ArrayList of MapDownloadArea. For a delete request, leaving it out means
         * every area returned by MapUtil.getDownloadedArea is deleted.
         */
        const val TARGET_AREA_LIST_KEY = "target_area"
        const val CURRENT_STATUS_KEY = "map_download_service_current_status"
        /**
         * Number of download worker threads and the size of _downloadingProgress; each worker's id
         * (0 to 4) indexes its own progress slot.
         */
        const val DOWNLOAD_THREAD_COUNT = 5
        /**
         * This zoom range, 5 to 12, is passed to every OfflineTilePyramidRegionDefinition that
         * getTile builds.
         */
        const val OFFLINE_MAP_MIN_ZOOM = 5.0
        const val OFFLINE_MAP_MAX_ZOOM = 12.0
    }

    /**
     * Set by execCancel and cleared only when a new download request is accepted. While it is
     * true, workers stop popping, their wait loops exit and getTile callbacks report 1.
     */
    var _cancel: Boolean = false
    var _deleting: Boolean = false
    var _downloading: Boolean = false
    /**
     * True only after a download run ended without a cancel, even if some areas failed;
     * clearDownloadingState resets it.
     */
    var _downloadFinished: Boolean = false
    private var _notification: Notification? = null
    private val _binder: IBinder = LocalBinder()
    /**
     * Areas not yet taken by a worker; sendStatus reports their names as still required.
     */
    val _downloadTargets = ArrayDeque<MapDownloadArea>()
    val _deleteTargets = mutableListOf<MapDownloadArea>()
    val _deletedPolygonNames = ArrayList<String>()
    val _downloadingPolygonNames = ArrayList<String>()
    /**
     * One percentage per worker slot, with -1 meaning the slot is idle. clearDownloadingState
     * refills it so getTile can index it by id.
     */
    val _downloadingProgress = ArrayList<Int>()
    val _downloadedPolygonNames = ArrayList<String>()
    /**
     * Names of areas whose getTile ended through the failed path.
     */
    private val _downloadErrorPolygonName = ArrayList<String>()
    /**
     * Regions created and observed for the current run, kept so execCancel can stop and delete
     * them. A completed region is removed, so a later cancel leaves it in place.
     */
    val _downloadingRegions = ArrayList<OfflineRegion?>()
    /**
     * Guards the lists and flag checks shared by the main thread, the worker and status threads,
     * and the Mapbox callbacks.
     */
    val _lock = ReentrantLock()

    /** For the regions a cancel deletes: the outcome is only logged, nothing waits for it. */
    private val _cancelDeleteCallback = object : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() {
            Log.d(MapDownloadService::class.java.simpleName, "ondelete")
        }

        override fun onError(error: String?) {
            Log.d(MapDownloadService::class.java.simpleName, "delete error: $error")
        }
    }

    /**
     * True while either a download or a deletion is in progress; read under _lock.
     */
    fun isRunning(): Boolean {
        _lock.withLock {
            return _downloading || _deleting
        }
    }

    /**
     * Returns START_STICKY at once, and the real work runs in the launched coroutine. A null
     * intent, which the system can pass when restarting a sticky service, ends the coroutine with
     * nothing done.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        GlobalScope.launch(Dispatchers.Main) {
            val intent = intent ?: return@launch
            val requestCodeStr =
                if (intent.hasExtra(REQUEST_CODE)) intent.getIntExtra(REQUEST_CODE, UNKNOWN_REQUEST) else -1
            when (requestCodeStr) {
                DOWNLOAD_REQUEST -> {
                    // A download request arriving while a job runs is dropped with no status
                    // reply. It may come through startForegroundService, so the service still
                    // goes to the foreground.
                    if (isRunning()) {
                        startForeground()
                        return@launch
                    }
                    // Resetting _cancel here stops a cancel from an earlier run from halting the
                    // new workers as soon as they start.
                    _downloading = true
                    _cancel = false
                    val targetAreas: List<MapDownloadArea> =
                        intent.getParcelableArrayListExtra(TARGET_AREA_LIST_KEY) ?: ArrayList()
                    for (area in targetAreas) {
                        Log.d(MapDownloadArea::class.java.simpleName, "download request: $area")
                    }
                    // Both states are cleared so the first broadcast of this job shows only its
                    // own targets; clearDownloadingState also refills the progress slots.
                    _lock.withLock {
                        clearDownloadingState()
                        clearDeletingState()
                        _downloadTargets.addAll(targetAreas)
                    }
                }
                // A status query only broadcasts the current snapshot and does not touch the
                // foreground state.
                CURRENT_STATUS_REQUEST -> {
                    sendStatus()
                    return@launch
                }
                // With no download running, a stop request just answers with the status. Otherwise
                // execCancel flags the running execDownload, which then sends its own final
                // broadcast.
                DOWNLOAD_STOP_REQUEST -> {
                    if (!_downloading) {
                        sendStatus()
                        return@launch
                    }
                    execCancel()
                    return@launch
                }
                DELETE_REQUEST -> {
                    if (isRunning()) {
                        startForeground()
                        return@launch
                    }
                    _deleting = true
                    val deleteTarget: List<MapDownloadArea>
                    // Without a target list the whole set of downloaded areas is deleted; a list
                    // that is present but unreadable falls back to an empty list.
                    if (intent.hasExtra(TARGET_AREA_LIST_KEY)) {
                        deleteTarget = intent.getParcelableArrayListExtra(TARGET_AREA_LIST_KEY) ?: ArrayList()
                    } else {
                        deleteTarget = MapUtil.getDownloadedArea(this@MapDownloadService).values.toList()
                    }
                    _lock.withLock {
                        clearDownloadingState()
                        clearDeletingState()
                        _deleteTargets.addAll(deleteTarget)
                    }
                }
                else -> {
                    return@launch
                }
            }
            // Reached only for an accepted download or delete. The flag set above picks which job
            // thread starts.
            startForeground()
            if (_downloading) {
                execDownload()
            } else if (_deleting) {
                execDelete()
            }
        }
        return START_STICKY
    }

    /**
     * With withoutNotification true it calls startForeground with id 0 and no notification.
     * Otherwise the notification is built once and cached in _notification, so its text stays as
     * chosen when first built.
     */
    private fun startForeground(withoutNotification: Boolean = false) {
        if (withoutNotification) {
            startForeground(0, null)

        } else {
            if (_notification == null) {
                val context = applicationContext
                val title = context.getString(R.string.app_name)
                val notificationIntent = Intent(context, MainActivity::class.java).apply {
                    flags = 77594624
                }
                val contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // The "default" channel is made silent, with no lights or vibration. It is created
                // only when the notification is first built for this service instance.
                val channel = NotificationChannel(
                    "default", title,
                    NotificationManager.IMPORTANCE_DEFAULT)
                channel.setSound(null, null)
                channel.enableLights(false)
                channel.lightColor = Color.BLUE
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
                _notification = Notification.Builder(context, "default")
                    .setContentTitle(title)
                    .setContentText(if (_downloading) "ダウンロード中.." else if (_deleting) "削除中.." else "")
                    .setSmallIcon(R.drawable.sbar_icon_black)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build()
            }
            // Id 1 is used on every call, so repeated calls reuse the same notification.
            startForeground(1, _notification)
        }
    }

    /**
     * Resets every download list. Example: _downloadingProgress becomes [-1, -1, -1, -1, -1] for
     * five threads. The onStartCommand callers hold _lock around it.
     */
    fun clearDownloadingState() {
        _downloadFinished = false
        _downloadTargets.clear()
        _downloadingPolygonNames.clear()
        _downloadingProgress.clear()
        for (i in 1..DOWNLOAD_THREAD_COUNT) {
            _downloadingProgress.add(-1)
        }
        _downloadedPolygonNames.clear()
        _downloadErrorPolygonName.clear()
        _downloadingRegions.clear()
    }

    /**
     * Resets the delete queue and the list of deleted names.
     */
    fun clearDeletingState() {
        _deleteTargets.clear()
        _deletedPolygonNames.clear()
    }

    override fun onBind(intent: Intent): IBinder {
        return _binder
    }

    /**
     * Runs the whole download on a new thread, and runBlocking lets it call the suspend functions.
     * The order is: start the status thread, list the existing regions once, start and join the
     * workers, clear _downloading, then join the status thread so the final broadcast below comes
     * after its last one.
     */
    fun execDownload() {
        thread(start = true) {
            runBlocking {
                // Broadcasts first and then sleeps, so at least one snapshot goes out. After
                // _downloading turns false the thread ends within about 500 ms.
                val statusThread = thread(start = true) {
                    while (true) {
                        sendStatus()
                        Thread.sleep(500)
                        _lock.withLock {
                            if (!_downloading) {
                                return@thread
                            }
                        }
                    }
                }
                // Listed once, before any region of this run exists. A null result (no regions or
                // a listing error) skips the deletion of old regions.
                val offlineRegions = offlineRegions()
                // Each worker keeps taking areas until the queue is empty or a cancel is set.
                // Example: with 12 areas and 5 workers, at most 5 regions download at the same
                // time.
                val getTileThreads = (0 until DOWNLOAD_THREAD_COUNT).map { id ->
                    thread(start = true) {
                        while (true) {
                            var download_target: MapDownloadArea?
                            _lock.withLock {
                                // The pop happens under the lock so two workers never take the
                                // same area. An empty queue or a cancel ends the worker.
                                if (_downloadTargets.size > 0 && !_cancel) {
                                    download_target = _downloadTargets.pop()
                                } else {
                                    return@thread
                                }
                            }
                            if (download_target == null) {
                                continue
                            }
                            var ret = -1
                            // deleteTile suspends until every stored region with the same bounds
                            // is deleted, so the old copy is gone before getTile creates a new
                            // one. When MyEnvironment.isNps() is true, the area's SGuide zip is
                            // also fetched inside this block.
                            runBlocking {
                                offlineRegions?.let {
                                    deleteTile(download_target!!, it)
                                }
                                // getTile returns as soon as the region is requested. ret is set
                                // later by the observer, to 0 on completion, 1 on cancel or 2 on
                                // an error.
                                getTile(id, download_target!!) {
                                    ret = it
                                }
                                if (MyEnvironment.isNps()) {
                                    SGuideUtil.downloadSguideZip(this@MapDownloadService, download_target!!.areaNameForSGuide())
                                }
                            }
                            // Polls every 500 ms until the listener sets ret or a cancel is set,
                            // so each worker handles one area at a time.
                            while (ret < 0 && !_cancel) {
                                Thread.sleep(500)
                            }
                            Log.d(MapDownloadService::class.java.simpleName, "${Thread.currentThread().name} ${download_target?.polygonName()}")
                        }
                    }
                }
                for (thread in getTileThreads) {
                    thread.join()
                }
                _downloading = false
                statusThread.join()
                // A cancelled run clears the progress slots and the downloading and downloaded
                // names. _downloadTargets and _downloadErrorPolygonName are left as they are for
                // the final broadcast.
                if (_cancel) {
                    _downloadingPolygonNames.clear()
                    _downloadingProgress.clear()
                    for (i in 1..DOWNLOAD_THREAD_COUNT) {
                        _downloadingProgress.add(-1)
                    }
                    _downloadedPolygonNames.clear()
                } else {
                    _downloadFinished = true
                }
                Log.d(MapDownloadService::class.java.simpleName, "end threads")
                sendStatus()
                // Called after the final broadcast, so listeners see the end state before the
                // service stops.
                stopSelf()
            }
        }
    }

    /**
     * Follows the same status-thread pattern as execDownload. deleteTargetTile suspends until all
     * matching regions are handled, then the SGuide zip is deleted for each target.
     */
    fun execDelete() {
        thread(start = true) {
            runBlocking {
                val statusThread = thread(start = true) {
                    while (true) {
                        sendStatus()
                        Thread.sleep(500)
                        _lock.withLock {
                            if (!_deleting) {
                                return@thread
                            }
                        }
                    }
                }
                deleteTargetTile()
                for (deleteTarget in _deleteTargets) {
                    SGuideUtil.deleteSguideZip(this@MapDownloadService, deleteTarget.areaNameForSGuide())
                }
                // Replaces the list with the name of every target, so the final report lists them
                // all whether or not a stored region matched.
                _lock.withLock {
                    _deletedPolygonNames.clear()
                    _deletedPolygonNames.addAll(_deleteTargets.map { it.polygonName() })
                }
                _deleting = false
                statusThread.join()
                Log.d(MapDownloadService::class.java.simpleName, "end threads")
                sendStatus()
                stopSelf()
            }
        }
    }

    /**
     * Turns the callback-based listOfflineRegions into a suspend call. An empty array and an error
     * both give null, so callers treat "none" and "failed" the same way.
     */
    suspend fun offlineRegions(): List<OfflineRegion>? {
        return suspendCoroutine {
            val offlineManager = OfflineManager.getInstance(this)
            Log.d(MapDownloadService::class.java.simpleName, "offlineRegions listOfflineRegions")
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    if (offlineRegions == null || offlineRegions.isEmpty()) {
                        it.resume(null)
                    } else {
                        it.resume(offlineRegions.asList())
                    }
                }

                override fun onError(error: String?) {
                    it.resume(null)
                }
            })
        }
    }

    /**
     * Deletes each region whose bounds have northEast and southWest equal (==) to the area's. A
     * nested suspend waits for each delete, so deletes run one at a time. The result is true even
     * when a delete reports an error.
     */
    suspend fun deleteTile(mapDownloadArea: MapDownloadArea, offlineRegions: List<OfflineRegion>): Boolean {
        return suspendCoroutine {
            Log.d(MapDownloadService::class.java.simpleName, "deleteTile listOfflineRegions")
            // The loop runs in a GlobalScope coroutine because the suspend calls inside it can't
            // run in the plain suspendCoroutine block. The outer continuation resumes only after
            // the loop ends.
            GlobalScope.launch {
                for (region in offlineRegions) {
                    val latLngBounds = region.definition.bounds
                    if (latLngBounds.northEast == mapDownloadArea.northEast() &&
                        latLngBounds.southWest == mapDownloadArea.southWest()
                    ) {
                        suspendCoroutine<Boolean> { coro ->
                            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                override fun onDelete() {
                                    Log.d(MapDownloadService::class.java.simpleName, "onDelete")
                                    coro.resume(true)
                                }

                                override fun onError(error: String?) {
                                    Log.d(MapDownloadService::class.java.simpleName, "onError")
                                    coro.resume(false)
                                }
                            })
                        }
                    }
                }
                Log.d(MapDownloadService::class.java.simpleName, "delete end")
                it.resume(true)
            }
        }
    }

    /**
     * Gives false when no regions are stored or listing fails, and true once the loop has handled
     * all matches. Each area in _deleteTargets is compared against every stored region by exact
     * corner equality.
     */
    suspend fun deleteTargetTile(): Boolean {
        return suspendCoroutine {
            val offlineManager = OfflineManager.getInstance(this)
            Log.d(MapDownloadService::class.java.simpleName, "deleteTargetTile listOfflineRegions")
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    if (offlineRegions == null || offlineRegions.isEmpty()) {
                        it.resume(false)
                        return
                    }
                    GlobalScope.launch {
                        for (deleteTarget in _deleteTargets) {
                            for (region in offlineRegions) {
                                val latLngBounds = region.definition.bounds
                                if (
                                    latLngBounds.northEast == deleteTarget.northEast() &&
                                    latLngBounds.southWest == deleteTarget.southWest()
                                ) {
                                    // Suspends per matching region, so deletes run one after
                                    // another. Success or error, the name is added to
                                    // _deletedPolygonNames, so running broadcasts show it;
                                    // execDelete replaces the list afterwards.
                                    suspendCoroutine<Boolean> { coro ->
                                        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                            override fun onDelete() {
                                                Log.d(MapDownloadService::class.java.simpleName, "onDelete")
                                                // On success the area is removed from
                                                // PreferenceHelper.requireDownloadArea: the map is
                                                // read, changed and written back while _lock is
                                                // held.
                                                _lock.withLock {
                                                    val preferenceService = PreferenceHelper
                                                    val requireDownloadAreas = preferenceService.requireDownloadArea
                                                    if (requireDownloadAreas.containsKey(deleteTarget.polygonName())) {
                                                        requireDownloadAreas.remove(deleteTarget.polygonName())
                                                        preferenceService.requireDownloadArea = requireDownloadAreas
                                                    }
                                                    _deletedPolygonNames.add(deleteTarget.polygonName())
                                                }
                                                coro.resume(true)
                                            }

                                            override fun onError(error: String?) {
                                                Log.d(MapDownloadService::class.java.simpleName, "onError")
                                                _lock.withLock {
                                                    _deletedPolygonNames.add(deleteTarget.polygonName())
                                                }
                                                coro.resume(false)
                                            }
                                        })
                                    }
                                }
                            }
                        }
                        it.resume(true)
                    }
                }

                override fun onError(error: String?) {
                    it.resume(false)
                }
            })
        }
    }

    /**
     * Starts downloading one area as an offline region. It returns before the download finishes
     * and reports through listener: 1 if cancelled, 0 once the region is complete, 2 when the
     * region can't be created or its download fails (the area is listed as an error). id is the
     * caller's slot in _downloadingProgress.
     */
    fun getTile(
        id: Int,
        mapDownloadArea: MapDownloadArea,
        listener: (ret: Int) -> Unit
    ) {
        Log.d(
            MapDownloadService::class.java.simpleName, "getTile polygon name: ${mapDownloadArea.polygonName()}" +
                    " style url: ${PreferenceHelper.styleJsonUrl}"
        )
        // Makes sure the listener fires at most once across the failure, cancel and completion
        // callbacks, which can arrive from different paths.
        var resumed = false
        // Handles a failure: stops observing, sets the region inactive, records the error, clears
        // the slot and reports 2. A second call, for example onError after a tile-limit event,
        // finds resumed set and does nothing.
        val failed = { region: OfflineRegion? ->
            _lock.withLock {
                if (!resumed) {
                    resumed = true
                    region?.setObserver(null)
                    region?.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    _downloadErrorPolygonName.add(mapDownloadArea.polygonName())
                    _downloadingPolygonNames.remove(mapDownloadArea.polygonName())
                    _downloadingProgress[id] = -1
                    listener(2)
                }
            }
        }
        // A cancel seen before any region is created reports 1 without adding the name or touching
        // the progress slot.
        _lock.withLock {
            if (_cancel) {
                listener(1)
                return
            }
        }
        val offlineManager = OfflineManager.getInstance(this)
        val boundsBuilder = LatLngBounds.Builder()
            .include(mapDownloadArea.northEast())
            .include(mapDownloadArea.southWest())
        val definition = OfflineTilePyramidRegionDefinition(
            PreferenceHelper.styleJsonUrl,
            boundsBuilder.build(),
            OFFLINE_MAP_MIN_ZOOM,
            OFFLINE_MAP_MAX_ZOOM,
            resources.displayMetrics.density
        )
        // The metadata stores the area's name and its jsonString. If encoding throws, empty
        // metadata is used and the region is still created.
        val metadata = try {
            val jsonObj = JSONObject().apply {
                put("region name", mapDownloadArea.polygonName())
                put("region polygon", mapDownloadArea.jsonString)
            }
            jsonObj.toString().toByteArray(Charset.forName("UTF-8"))
        } catch (ex: Exception) {
            Log.d(MapDownloadService::class.java.simpleName, "Failed to encode metadata: " + ex.message)
            ByteArray(0)
        }
        // The name is added only once and the slot starts at 0, so broadcasts show the area as
        // started before its first status change.
        _lock.withLock {
            if (!_downloadingPolygonNames.contains(mapDownloadArea.polygonName())) {
                _downloadingPolygonNames.add(mapDownloadArea.polygonName())
            }
            _downloadingProgress[id] = 0
        }
        offlineManager.createOfflineRegion(
            definition,
            metadata,
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion?) {
                    _lock.withLock {
                        // Cancelled while the region was being created: delete it without
                        // activating it, and report 1.
                        if (_cancel) {
                            offlineRegion?.delete(_cancelDeleteCallback)
                            if (!resumed) {
                                resumed = true
                                listener(1)
                            }
                            return
                        }
                        offlineRegion?.let {
                            _downloadingRegions.add(it)
                        }
                    }
                    offlineRegion?.let { region ->
                        region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                            override fun onStatusChanged(status: OfflineRegionStatus?) {
                                Log.d(MapDownloadService::class.java.simpleName, "status: $status")
                                _lock.withLock {
                                    if (_cancel) {
                                        if (!resumed) {
                                            resumed = true
                                            region.setObserver(null)
                                            listener(1)
                                        }
                                        return
                                    }
                                }
                                // Example: 250 of 1000 resources gives a progress of 25. A
                                // required count of 0 gives NaN, which toInt turns into 0.
                                val max = status!!.requiredResourceCount.toInt()
                                val complete = status.completedResourceCount.toInt()
                                Log.d(MapDownloadService::class.java.simpleName, "thread: $id total: $max complete: $complete")
                                val progress = ((complete * 100.0) / max).toInt()

                                // On completion the area leaves the requireDownloadArea
                                // preference, moves from the downloading names to the downloaded
                                // names, frees its slot and leaves _downloadingRegions. Only then
                                // is 0 reported.
                                if (status.isComplete) {
                                    if (!resumed) {
                                        _lock.withLock {
                                            val preferenceService = PreferenceHelper
                                            val requireDownloadAreas = preferenceService.requireDownloadArea
                                            if (requireDownloadAreas.containsKey(mapDownloadArea.polygonName())) {
                                                requireDownloadAreas.remove(mapDownloadArea.polygonName())
                                                preferenceService.requireDownloadArea = requireDownloadAreas
                                            }
                                            if (!_downloadedPolygonNames.contains(mapDownloadArea.polygonName())) {
                                                _downloadedPolygonNames.add(mapDownloadArea.polygonName())
                                            }
                                            if (_downloadingPolygonNames.contains(mapDownloadArea.polygonName())) {
                                                _downloadingPolygonNames.remove(mapDownloadArea.polygonName())
                                            }
                                            _downloadingProgress[id] = -1
                                            if (_downloadingRegions.contains(region)) {
                                                _downloadingRegions.remove(region)
                                            }
                                        }
                                        resumed = true
                                        listener(0)
                                    }
                                } else if (status.isRequiredResourceCountPrecise) {
                                    _downloadingProgress[id] = progress
                                } else {
                                    _downloadingProgress[id] = progress
                                }
                            }

                            override fun onError(error: OfflineRegionError?) {
                                Log.d(MapDownloadService::class.java.simpleName, "2: thread: $id ${error?.message}")
                                failed(region)
                            }

                            override fun mapboxTileCountLimitExceeded(limit: Long) {
                                // The download stops at the limit, so no completion will come.
                                failed(region)
                            }
                        })
                    }
                    // The region is activated only after its observer is set. A null region goes
                    // straight to failed, so the waiting worker still gets a result.
                    offlineRegion?.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    if (offlineRegion == null) failed(null)
                }

                override fun onError(error: String?) {
                    Log.d(MapDownloadService::class.java.simpleName, "1: thread: $id $error")
                    failed(null)
                }
            }
        )
    }

    /**
     * Calling it again does nothing. It sets the flag, then stops, unobserves and deletes every
     * tracked region; with their observers removed, the waiting workers leave through the _cancel
     * check in their loop. It always returns true.
     */
    fun execCancel(): Boolean {
        _lock.withLock {
            if (_cancel) {
                return true
            }
            _cancel = true
            for (region in _downloadingRegions) {
                region?.let {
                    it.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    it.setObserver(null)
                    it.delete(_cancelDeleteCallback)
                }
            }
        }
        return true
    }

    /**
     * Copies every list to arrays under _lock, so a broadcast never mixes states from before and
     * after an update. The broadcast itself is sent outside the lock.
     */
    fun sendStatus() {
        val status = _lock.withLock {
            val downloadingRegionNames = _downloadingPolygonNames.toTypedArray()
            val downloadingProgress = _downloadingProgress.toIntArray()
            val downloadedRegionNames = _downloadedPolygonNames.toTypedArray()
            val requireDownloadRegionNames = _downloadTargets.map { it.polygonName() }.toTypedArray()
            val downloadErrorRegionNames = _downloadErrorPolygonName.toTypedArray()
            val deletedRegionNames = _deletedPolygonNames.toTypedArray()
            MapDownloadServiceStatus(
                downloadingRegionNames,
                downloadingProgress,
                downloadedRegionNames,
                requireDownloadRegionNames,
                downloadErrorRegionNames,
                deletedRegionNames,
                DOWNLOAD_THREAD_COUNT,
                _downloading,
                _deleting,
                _downloadFinished,
            )
        }
        val notifyStatusIntent = Intent(NOTIFY_CURRENT_STATUS_ACTION).apply {
            putExtra(CURRENT_STATUS_KEY, status)
        }
        sendBroadcast(notifyStatusIntent)
    }

    /**
     * Lets a client bound in the same process reach this instance directly, for example to call
     * isRunning.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MapDownloadService {
            return this@MapDownloadService
        }
    }
}
