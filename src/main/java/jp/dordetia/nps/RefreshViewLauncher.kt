/*
 * Applies the saved layer setting to the main screen on the main thread. The flags are checked in
 * a fixed order: wind speed, wave height, sea surface temperature, then tyouryuu(). The first one
 * that holds shows the time control, sets the fragment mode and sets the title. With no flag set,
 * the time control is hidden. It implements () -> Unit so it can be passed as a no-argument
 * callback.
 */
package jp.dordetia.nps

import android.view.View

import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.fragment.LayerTimeControlFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RefreshViewLauncher(private val layerSetting: LayerSetting, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Launched on Dispatchers.Main so the view changes run on the UI thread whichever thread
        // invokes the callback.
        GlobalScope.launch(Dispatchers.Main) {
            // Because of the else-if chain, if windSpeed and waveHeight are both true, only wind
            // speed mode is applied.
            if (layerSetting.windSpeed) {
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.VISIBLE
                activity._layerTimeControlFragment.setMode(LayerTimeControlFragment.Mode.WIND_SPEED)
                activity.title = "風速"
                activity.contentMainBinding.sampleWindSpeedImage.visibility = View.VISIBLE
            } else if (layerSetting.waveHeight) {
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.VISIBLE
                activity._layerTimeControlFragment.setMode(LayerTimeControlFragment.Mode.WAVE_HEIGHT)
                activity.title = "波高"
                activity.contentMainBinding.sampleWaveHeightSpeedImage.visibility = View.VISIBLE
            } else if (layerSetting.seaSurfaceTemperature) {
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.VISIBLE
                activity._layerTimeControlFragment.setMode(LayerTimeControlFragment.Mode.SEA_SURFACE_TEMPERATURE)
                activity.title = "海面水温"
                activity.contentMainBinding.sampleSeaSurfaceTempleratureImage.visibility = View.VISIBLE
            } else if (layerSetting.tyouryuu()) {
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.VISIBLE
                activity._layerTimeControlFragment.setMode(LayerTimeControlFragment.Mode.TIDAL)
                activity.title = activity.getString(R.string.app_name)
            } else {
                // GONE removes the time control from the layout instead of just hiding it.
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.GONE
                activity.title = activity.getString(R.string.app_name)
            }
        }
    }
}
