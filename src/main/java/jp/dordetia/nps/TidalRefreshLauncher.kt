/*
 * Refreshes the view for the tidal layer only, on the main thread. If tyouryuu() holds, the time
 * control is shown in tidal mode; otherwise it is hidden. The title is the app name in both cases.
 */
package jp.dordetia.nps

import android.view.View

import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.fragment.LayerTimeControlFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TidalRefreshLauncher(private val layerSetting: LayerSetting, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        GlobalScope.launch(Dispatchers.Main) {
            // Wind speed, wave height and sea surface temperature flags are ignored here, so they
            // never keep the control visible.
            if (layerSetting.tyouryuu()) {
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.VISIBLE
                activity._layerTimeControlFragment.setMode(LayerTimeControlFragment.Mode.TIDAL)
                activity.title = activity.getString(R.string.app_name)
            } else {
                activity.contentMainBinding.layerTimeControlLayout.visibility = View.GONE
                activity.title = activity.getString(R.string.app_name)
            }
        }
    }
}
