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

class MainActivity : BaseActivity(), LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener, MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener, ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener, BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    lateinit var contentMainBinding : ContentMainBinding
    lateinit var _myMapManager : MyMapManager
    var _menu : Menu? = null
    private lateinit var searchLayout : ViewGroup

    companion object {

        private fun updateSearchHeightFirst(activity: MainActivity, valueAnimator: ValueAnimator) {
            // animatedValue is cast to Int, so the animator must produce Int values, as from
            // ValueAnimator.ofInt. Otherwise this throws ClassCastException.
            activity.searchLayout.layoutParams.height = valueAnimator.animatedValue as Int
            activity.searchLayout.requestLayout()
        }

        private fun updateSearchWidthFirst(activity: MainActivity, valueAnimator: ValueAnimator) {
            activity.searchLayout.layoutParams.width = valueAnimator.animatedValue as Int
            activity.searchLayout.requestLayout()
        }

        private fun updateSearchHeightSecond(activity: MainActivity, valueAnimator: ValueAnimator) {
            activity.searchLayout.layoutParams.height = valueAnimator.animatedValue as Int
            activity.searchLayout.requestLayout()
        }

        private fun updateSearchWidthSecond(activity: MainActivity, valueAnimator: ValueAnimator) {
            activity.searchLayout.layoutParams.width = valueAnimator.animatedValue as Int
            activity.searchLayout.requestLayout()
        }

        private fun updateSearchHeightThird(activity: MainActivity, valueAnimator: ValueAnimator) {
            activity.searchLayout.layoutParams.height = valueAnimator.animatedValue as Int
            activity.searchLayout.requestLayout()
        }

        private fun updateSearchWidthThird(activity: MainActivity, valueAnimator: ValueAnimator) {
            activity.searchLayout.layoutParams.width = valueAnimator.animatedValue as Int
            activity.searchLayout.requestLayout()
        }
    }

    private fun savePlan() {
        // The save dialog is shown only for an edited, savable plan. Otherwise plan mode is left
        // without prompting.
        if (_myMapManager.planEditted() && _myMapManager.planCanSave()) {
            SavePlanDialogFragment.newInstance(_myMapManager.planEditMode())
                    .show(supportFragmentManager, SavePlanDialogFragment::class.simpleName)
        } else {
            togglePlanMode(false)
        }
    }

    // オプションメニューを表示
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Kept so premium star visibility can be updated later. It stays null until the menu is
        // created.
        _menu = menu
        updatePremiumStarVisible()
        return true
    }

    fun clearWws() {
        // The setting is read, changed and written back before both the view and the map are
        // refreshed.
        val layerSettings = PreferenceHelper.layerSetting
        layerSettings.clearWws()
        PreferenceHelper.layerSetting = layerSettings
        refreshView()
        _myMapManager.refresh()
    }

    // オプションメニューが選択されたらこれが呼ばれる
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        when (item.itemId) {
            R.id.action_search -> {
                clearWws()
                togglePointSearchLayout()
                return true
            }
            // Unlike the search action, this branch falls through to super.onOptionsItemSelected.
            R.id.action_switch -> {
                Billing.subscribedExecute({
                    GlobalScope.launch(Dispatchers.Main) {
                        onSwitchItemCoroutine(this@MainActivity)
                    }
                }, supportFragmentManager)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        Log.d(MainActivity::class.simpleName, "### receive " + intent.getBooleanExtra("###", false))
        contentMainBinding.mapView.onStart()
        setAisSchedule(true)
    }

    /**
     * startService can throw IllegalStateException when the app may not start a service, as in the
     * background. It then retries every second with no retry limit.
     */
    private fun requestCurrentStatus() {
        val intent = Intent(this, LocationService::class.java)
        intent.putExtra("request_code", 1)
        try {
            Log.d(MainActivity::class.simpleName, "request current status")
            startService(intent)
        } catch (e: IllegalStateException) {
            _handler.postDelayed({requestCurrentStatus()}, 1000)
        }
    }

    private val _broadcastReceiver : MainBroadcastReceiver = MainBroadcastReceiver()

    class MainBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
        }
    }

    private var _intentFilter : IntentFilter = IntentFilter()

    override fun onResume() {
        super.onResume()

        if (MyEnvironment.isNps()) {
            corporateAutoLoginTimerTrigger(true)
        }

        // Lifecycle calls can arrive before the map manager is assigned, hence the isInitialized
        // guard.
        if (this::_myMapManager.isInitialized) _myMapManager.onResume()
        contentMainBinding.mapView.onResume()
        // The receiver and network callback are registered here and unregistered in onPause. Both
        // unregister calls throw if nothing was registered, so the pairs must stay together.
        registerReceiver(_broadcastReceiver, _intentFilter)
        updateNetworkState(Util.isConnected(this))
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback((_networkCallback))
        // The first status request is delayed one second after resuming.
        _handler.postDelayed({requestCurrentStatus()}, 1000)
        Billing.checkSubscribed()
    }

    override fun onPause() {
        super.onPause()

        if (MyEnvironment.isNps()) {
            corporateAutoLoginTimerTrigger(false)
        }

        if (this::_myMapManager.isInitialized) _myMapManager.onPause()
        unregisterReceiver(_broadcastReceiver)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(_networkCallback)
        contentMainBinding.mapView.onPause()
    }

    override fun onStop() {
        // The last position is saved before super.onStop, while the manager is still fully active.
        if (this::_myMapManager.isInitialized) _myMapManager.saveLastPosition()

        super.onStop()
        contentMainBinding.mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        contentMainBinding.mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (MyEnvironment.isNps()) {
            networkStateWatchTimerTrigger(false)
            corporateLoginStatusWatchTimerTrigger(false)
        }

        // Removing pending AIS ticks stops the main looper from running the loop after the
        // activity is gone.
        if (_aisRunnableIsRunning) {
            _handler.removeCallbacks(_aisRunnable)
        }

        if (this::_myMapManager.isInitialized) _myMapManager.onDestroy()
        contentMainBinding.mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        contentMainBinding.mapView.onSaveInstanceState(outState)
    }

    override fun onChangeLayerSetting(layerSetting: LayerSetting) {
        _myMapManager.toggleLayer()
        refreshView()
    }

    inner class NetworkCallback: ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkStateWatchTimerTrigger(true) {
                // NPSへの処理
                if (MyEnvironment.isNps()) corporateAutoLoginTimerTrigger(true, true)
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkStateWatchTimerTrigger(false) {
                // NPSへの処理
                if (MyEnvironment.isNps()) corporateAutoLoginTimerTrigger(false)
            }
        }
    }

    private val _networkCallback : NetworkCallback = NetworkCallback()

    /**
     * With restartIfRunning false, a running loop is left alone. With true, its pending tick is
     * removed and it starts over immediately.
     */
    private fun setAisSchedule(restartIfRunning: Boolean) {
        if (_aisRunnableIsRunning) {
            if (!restartIfRunning) {
                return
            }

            _handler.removeCallbacks(_aisRunnable)
        }

        // The loop is only started when AIS will show, so the running flag is never set for a map
        // without AIS.
        if (_myMapManager.isAisWillShow()) {
            _handler.post(_aisRunnable)
            _aisRunnableIsRunning = true
        }
    }

    /**
     * Bound to the main looper, so posted runnables may touch views and the map.
     */
    val _handler : Handler = Handler(Looper.getMainLooper())

    /**
     * Self-rescheduling AIS loop. While AIS will show, it re-posts itself every
     * SHIP_POSITION_UPDATE_INTERVAL before doing any work, so an early return still keeps the loop
     * alive.
     */
    private val _aisRunnable = object : Runnable {
        override fun run() {
            if (_myMapManager.isAisWillShow()) {
                _handler.postDelayed(this, Constants.SHIP_POSITION_UPDATE_INTERVAL)
                // While planning, the tick is skipped but the next one stays queued, so updates
                // resume on their own once planning ends.
                if (_myMapManager.isPlanning()) {
                    return
                }
                // A false result restarts the schedule. That removes the tick just posted and runs
                // again at once, instead of waiting a full interval.
                if (!_myMapManager.aisUpdate()) {
                    setAisSchedule(true)
                }
            } else {
                // Clearing the flag here is what lets a later setAisSchedule start a fresh loop.
                _aisRunnableIsRunning = false
            }
        }
    }
    private var _aisRunnableIsRunning : Boolean = false
}
