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
 * Runs on the caller's dispatcher, and only the dialog step switches to Main.
 */
private suspend fun applyStyle(activity: SplashActivity, jsonStr: String?, listener: () -> Unit) {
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
                    mapDownloadIntent.putExtra("request_code", 0)
                    mapDownloadIntent.putParcelableArrayListExtra(
                        "target_area",
                        ArrayList<MapDownloadArea>(downloadAreaList.values)
                    )
                    // Both buttons call the listener, and this one first starts the area download
                    // service.
                    activity.startForegroundService(mapDownloadIntent)
                    activity.addDebugMessage("styleVersionCheck end 2")
                    listener()
                }
                .setNegativeButton(R.string.after) { _, _ ->
                    activity.addDebugMessage("styleVersionCheck end 3")
                    listener()
                }
                .show()
        } else {
            activity.addDebugMessage("styleVersionCheck end 4")
            listener()
        }
    }
}
