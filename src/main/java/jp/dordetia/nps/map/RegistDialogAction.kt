/*
 * A callback that, on the main thread, resets the map camera to zoom 10 and then opens Billing's
 * regist dialog on the activity's fragment manager.
 */
package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.camera.CameraPosition
import jp.dordetia.nps.billing.Billing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RegistDialogAction(private val manager: MyMapManager) : () -> Unit {
    override fun invoke() {
        GlobalScope.launch(Dispatchers.Main) {
            manager.mapboxMap.cameraPosition = CameraPosition.Builder().zoom(10.0).build()
            Billing.showRegistDialog(manager.activity.supportFragmentManager)
        }
    }
}
