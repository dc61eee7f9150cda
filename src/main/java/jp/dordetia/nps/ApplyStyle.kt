package jp.dordetia.nps

import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import jp.dordetia.nps.dto.map.MapDownloadArea
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches the map to the new style [name]: the map caches are cleared, the name is stored, and
 * areas downloaded before are offered for download again. [onStart] runs when that download starts,
 * [onProgress] when the user leaves it for later, [onEnd] when there is nothing to download.
 */
suspend fun MyApplication.Companion.styleUpdateWorker(
    activity: SplashActivity,
    name: String?,
    onStart: () -> Unit,
    onProgress: (String) -> Unit,
    onEnd: (String) -> Unit
) {
    applyStyle(activity, name, onStart, onProgress, onEnd)
}

/**
 * Runs on the caller's dispatcher, and only the dialog step switches to Main.
 */
private suspend fun applyStyle(
    activity: SplashActivity,
    jsonStr: String?,
    onStart: () -> Unit,
    onProgress: (String) -> Unit,
    onEnd: (String) -> Unit
) {
    // Downloaded areas are read before the cache and database reset below.
    val downloadAreaList = MapUtil.getDownloadedArea(activity)
    PreferenceHelper.requireDownloadArea = downloadAreaList
    MapUtil.cacheClearMapbox(activity)
    MapUtil.resetMapboxDatabase(activity, true)
    // A null jsonStr throws here, after the reset has already run.
    PreferenceHelper.styleJsonName = jsonStr!!
    Log.d(
        SplashActivity::class.simpleName,
        "set style: ${PreferenceHelper.styleJsonName}"
    )
    withContext(Dispatchers.Main) {
        if (downloadAreaList.isNotEmpty()) {
            // When the activity is finishing, no dialog is shown and the listener is not called.
            if (activity.isFinishing) return@withContext
            AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(R.string.new_style_redownload_dialog_message)
                .setPositiveButton(R.string.start) { _, _ ->
                    val mapDownloadIntent = Intent(activity, MapDownloadService::class.java)
                    mapDownloadIntent.putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DOWNLOAD_REQUEST)
                    mapDownloadIntent.putParcelableArrayListExtra(
                        MapDownloadService.TARGET_AREA_LIST_KEY,
                        ArrayList<MapDownloadArea>(downloadAreaList.values)
                    )
                    // Both buttons go on with the launch, and this one first starts the area
                    // download service.
                    activity.startForegroundService(mapDownloadIntent)
                    onStart()
                }
                .setNegativeButton(R.string.after) { _, _ ->
                    onProgress(jsonStr)
                }
                .show()
        } else {
            onEnd(jsonStr)
        }
    }
}
