package jp.dordetia.nps

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.dto.LocationServiceStatus
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.CorporateUtil
import jp.dordetia.nps.util.MapUtil
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity :
    BaseActivity(),
    LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener,
    MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener,
    ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener,
    BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    companion object {
        private fun onKeyDownDialogClick(di: DialogInterface, i: Int) { }

        // @formatter:off
        @SuppressLint("ClickableViewAccessibility") private fun consumeTouchEventSecond(v: View, event: MotionEvent): Boolean { return true }
        /**
         * Returning true consumes the touch, so it does not reach the views underneath.
         */
        @SuppressLint("ClickableViewAccessibility") private fun consumeTouchEvent(v: View, event: MotionEvent): Boolean { return true }
        private fun onDialogClickNoOp(di: DialogInterface, i: Int) { }
        private fun onNavigationDialogClick(di: DialogInterface, i: Int) { }
        // @formatter:on
    }

    /**
     * Null means no billing status has been received yet.
     */
    private var _lastBilled: Boolean? = null

    lateinit var _myMapManager: MyMapManager
    private var _recording = false
    private var _recordingId: Int? = null
    private val _lock: ReentrantLock = ReentrantLock()

    override fun deleteDownloadedMap() {
        GlobalScope.launch {
            startService(Intent(MainActivity@ this@MainActivity, MapDownloadService::class.java).apply {
                putExtra("request_code", 2)
            })
            // Request code 2 is sent first, and code 3 follows 500 ms later. The sleep blocks a
            // background worker thread, not the UI thread.
            Thread.sleep(500)
            startForegroundService(Intent(MainActivity@ this@MainActivity, MapDownloadService::class.java).apply {
                putExtra("request_code", 3)
            })
        }
    }

    override fun onStyleSetted() {}

    override fun cacheClear() {
        GlobalScope.launch(Dispatchers.Main) { MapUtil.cacheClearMapbox(MainActivity@ this@MainActivity) }
    }

    fun currentLocation(): Location? {
        // Any exception, including an uninitialized _myMapManager, gives null instead of a crash.
        return try {
            _myMapManager.mapboxMap.locationComponent.lastKnownLocation
        } catch (_: Exception) {
            null
        }
    }

    fun mapCenterLatLng(): LatLng? {
        // Reading _myMapManager before it is assigned would throw, so this returns null until
        // then.
        return if (::_myMapManager.isInitialized) {
            _myMapManager.mapboxMap.cameraPosition.target
        } else {
            null
        }
    }

    override fun backupItemRestored() {
        if (::_myMapManager.isInitialized) {
            _myMapManager.refresh()
        }
    }

    // 記録モードの準備
    fun startRecord() {
        // 前回の記録を取得し、続きから記録できる場合はする
        if (!PermissionsManager.areLocationPermissionsGranted(this@MainActivity)) {
            Toast.makeText(this@MainActivity, "位置が取得できません", Toast.LENGTH_SHORT).show()
        } else {
            // The database lookup runs off the main thread. The dialog then starts on Main.
            GlobalScope.launch {
                val recordDao = MyDatabase.db.recordDao()
                val lastRecord = recordDao.findLast()
                // If a previous record exists, the user is offered to continue it. Otherwise a new
                // recording starts.
                if (lastRecord != null) {
                    // 前回の記録
                    withContext(Dispatchers.Main) {
                        startRecordFromLast(MainActivity@ this@MainActivity)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        startRecordNew(MainActivity@ this@MainActivity)
                    }
                }
            }
        }
    }

    override fun reloadFinished(result: Boolean, message: String) {}

    override fun onClickCancel() {}
    override fun onLineChange(lineType: LineType, color: MyColor, alpha: Int, lineWidth: Float, recordId: Int?) {
        val settingRecord = Record(
            lineColor = color,
            lineAlpha = alpha,
            lineWidth = lineWidth,
            lineType = lineType
        )
        // With no recordId, LocationService starts a new recording (request code 0) using these
        // line settings. With a recordId, the same settings are used to continue that record.
        if (recordId == null) {
            // 続きではないので、新規記録を設定
            startForegroundService(Intent(MainActivity@ this@MainActivity, LocationService::class.java).apply {
                putExtra("request_code", 0)
                putExtra("line_setting_quote_record", settingRecord)
            })
            toggleRecordMode(true)
        } else {
            recordFromContinuation(recordId, lineSettingQuoteRecord = settingRecord)
        }
    }

    inner class MainBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            Log.d(MainActivity::class.simpleName, "receive: " + intent.action)

            when (intent.action) {
                LocationService.NOTIFY_CURRENT_STATUS_ACTION -> {
                    // If the broadcast has no status extra, it is dropped.
                    val status = intent.getParcelableExtra<LocationServiceStatus>("location_service_current_status") ?: return
                    // The recording id and both mode updates are applied under one lock, so
                    // another thread holding _lock never sees them half done.
                    _lock.withLock {
                        _recordingId = status.recordId
                        toggleRecordMode(status.recording)
                        updateRecording(status.recording, status.recordId)
                    }
                    Log.d(MainActivity::class.simpleName, "recording: $_recording")
                }

                Billing.BILLING_ACTION -> {
                    _broadcastReceiverBillingActionLock.withLock {
                        // The corporate login check runs on every billing broadcast, even one that
                        // is then dropped as a repeat.
                        if (MyEnvironment.isNps()) {
                            setDebugCorporateLoginStatus()
                            corporateLoginStatusWatchTimerTrigger(CorporateUtil.loggedIn().loggedIn)
                        }

                        val billed: Boolean = intent.getBooleanExtra("billing_status", false)
                        // Returning here leaves onReceive while the lock is released, so a
                        // repeated billing status is ignored. Because _lastBilled starts as null,
                        // the first broadcast always gets through.
                        if (_lastBilled != null && _lastBilled == billed) return

                        Log.d(MainActivity::class.simpleName, "billed = " + if (billed) "true" else "false")
                        _lastBilled = billed

                        // onBilledChanged runs on the main thread because this receiver does not.
                        CoroutineScope(Dispatchers.Main).launch { onBilledChanged(MainActivity@ this@MainActivity, billed) }
                    }
                }
            }
        }
    }

    private val _broadcastReceiverBillingActionLock: ReentrantLock = ReentrantLock()

    /**
     * Network gain and loss are passed straight to updateNetworkState as connected true or false.
     */
    inner class NetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d(MainActivity::class.simpleName, "The default network is now: $network")
            updateNetworkState(connected = true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d(MainActivity::class.simpleName, "The last default network was: $network")
            updateNetworkState(connected = false)
        }
    }

}
