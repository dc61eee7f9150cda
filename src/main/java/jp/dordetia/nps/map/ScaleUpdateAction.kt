/*
 * A callback that refreshes scaleView with the current camera zoom and the target latitude.
 */
package jp.dordetia.nps.map

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * スケールバーのズーム / 緯度同期を scaleView に反映する。
 */
internal class ScaleUpdateAction(private val manager: MyMapManager) : () -> Unit {
    override fun invoke() {
        // The camera is read and the view updated on the main thread, where Android views must be
        // touched.
        GlobalScope.launch(Dispatchers.Main) {
            manager.scaleView.update(
                manager.mapboxMap.cameraPosition.zoom.toFloat(),
                manager.mapboxMap.cameraPosition.target.latitude,
            )
        }
    }
}
