/*
 * Runs a repeating AIS ship-position refresh on the activity's handler, and reacts to network
 * changes through a callback that forwards them to timer triggers. setAisSchedule posts
 * _aisRunnable when the map manager reports that AIS will show. Each tick then reposts itself at
 * SHIP_POSITION_UPDATE_INTERVAL until AIS is hidden. _aisRunnableIsRunning is the state shared by
 * the scheduler and the runnable, and it keeps a second chain of ticks from being started.
 */
package jp.dordetia.nps

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Left out of MainActivity.kt: this AIS loop drives another program's map engine
// (MyMapManager.isAisWillShow/isPlanning/aisUpdate exist nowhere in this project); MainActivity.kt
// runs AIS through its own _aisRunnable and setAisSchedule(restartIfRunning = false). The empty
// MainBroadcastReceiver and this NetworkCallback are the other forms of those MainActivity.kt
// holds (its inner MainBroadcastReceiver and NetworkCallback). This file is not compiled.
class MainActivity : BaseActivity(), LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener, MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener, ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener, BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    /**
     * Built along with the activity; its onReceive is empty, so any intent delivered to it is
     * ignored.
     */
    private val _broadcastReceiver : MainBroadcastReceiver = MainBroadcastReceiver()

    class MainBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
        }
    }

    /**
     * Inner so its callbacks can reach the activity's timer triggers.
     */
    inner class NetworkCallback: ConnectivityManager.NetworkCallback() {

        /**
         * Passes true to the network watch trigger, and its block re-arms the corporate auto-login
         * timer only when MyEnvironment.isNps() holds.
         */
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkStateWatchTimerTrigger(true) {
                // NPSへの処理
                if (MyEnvironment.isNps()) corporateAutoLoginTimerTrigger(true, true)
            }
        }

        /**
         * Mirrors onAvailable with false, and the auto-login timer gets false without the second
         * flag.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            networkStateWatchTimerTrigger(false) {
                // NPSへの処理
                if (MyEnvironment.isNps()) corporateAutoLoginTimerTrigger(false)
            }
        }
    }

    /**
     * With a chain already running, false keeps it untouched, while true cancels its pending tick
     * and starts a new one at once. For example, calling with false while the flag is true returns
     * with nothing posted.
     */
    private fun setAisSchedule(restartIfRunning: Boolean) {
        if (_aisRunnableIsRunning) {
            if (!restartIfRunning) {
                return
            }

            _handler.removeCallbacks(_aisRunnable)
        }

        if (_myMapManager.isAisWillShow()) {
            // post rather than postDelayed, so the first refresh runs on the next loop pass
            // instead of one interval later.
            _handler.post(_aisRunnable)
            _aisRunnableIsRunning = true
        }
    }

    private val _aisRunnable = object : Runnable {
        override fun run() {
            if (_myMapManager.isAisWillShow()) {
                // Reposted before the work, so the chain keeps going even when the tick is skipped
                // for planning or the update fails.
                _handler.postDelayed(this, Constants.SHIP_POSITION_UPDATE_INTERVAL)
                // While planning, the tick does no update but stays scheduled.
                if (_myMapManager.isPlanning()) {
                    return
                }
                // A false result leaves the running schedule alone, so the tick just posted
                // retries after a full interval.
                if (!_myMapManager.aisUpdate()) {
                    setAisSchedule(false)
                }
            } else {
                // Not reposting ends the chain, and clearing the flag lets setAisSchedule start it
                // again later.
                _aisRunnableIsRunning = false
            }
        }
    }
    /**
     * True from the first post until a tick finds AIS hidden.
     */
    private var _aisRunnableIsRunning : Boolean = false
}
