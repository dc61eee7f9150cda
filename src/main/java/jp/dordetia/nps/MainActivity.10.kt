package jp.dordetia.nps

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivityMainBinding
import jp.dordetia.nps.databinding.ContentMainBinding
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
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

class MainActivity : BaseActivity(),
    LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener, MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener, ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener, BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener, ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    companion object {
        /**
         * Request code used to match the recording permission result in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_RECORDING = 2
    }

    internal val _handler = Handler(Looper.getMainLooper())
    private var _navigationSpeed = 0.0f
    private var _aisRunnableIsRunning = false
    private var _planMode = false
    private var _pointInquiryMode = false // 地点照会状態の場合はtrue
    private var _pointSearchLayoutStatus = 0
    private var _lastAisServiceTime: Date? = null
    private var _networkConnected: Boolean? = null
    private var _lastBilled: Boolean? = null
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var contentMainBinding: ContentMainBinding
    internal lateinit var _myMapManager: MyMapManager

    private var _lineSelectDialogFragment: LineSelectDialogFragment? = null

    private fun toggleNavigationLayout(enable: Boolean) {
        if (enable) {
            // Speed取得
            contentMainBinding.navigationBanFab.visibility = View.VISIBLE
            val navigationSpeedOfOwnShipKMH = PreferenceHelper.navigationSpeedOfOwnShipKMH
            // With no stored speed, 0.0 is shown.
            if (navigationSpeedOfOwnShipKMH == null) {
                _navigationSpeed = 0.0F
            } else {
                // The stored speed is in km/h. For the mile display it is scaled to meters first,
                // so 10 km/h is passed as 10000.
                if (!PreferenceHelper.speedDistanceDisplayFormatIsMeter) {
                    // マイル
                    _navigationSpeed = UnitConvertor.convertMeterToMile(navigationSpeedOfOwnShipKMH * 1000)
                } else {
                    _navigationSpeed = navigationSpeedOfOwnShipKMH
                }
            }
            @Suppress("SetTextI18n")
            contentMainBinding.includedNavigationInfoLayout.navigationSettingSpeedText.text =
                String.format("%.1f%s", _navigationSpeed, UnitConvertor.speedUnit())
            contentMainBinding.navigationInfoLayout.visibility = View.VISIBLE

            _myMapManager.locationInfoChangeForView()
        } else {
            _myMapManager.navigationCancel()
            contentMainBinding.navigationBanFab.visibility = View.GONE
            contentMainBinding.navigationInfoLayout.visibility = View.GONE
        }

        // The heading-up position is refreshed whether navigation was turned on or off.
        updateHeaddingUpPosition(_myMapManager.cameraMode(), true)
    }

    private fun showSGuide(sguideFileName: String?) {
        Billing.subscribedExecute({
            val intent = Intent(this, SGuideImageViewerActivity::class.java)
            intent.putExtra("SGUIDE_FILENAME", sguideFileName)
            startActivity(intent)
        }, supportFragmentManager)
    }

    override fun addNewMyPoint() {
        // The posted block runs on the main looper after the current call returns.
        _handler.post {
            _myMapManager.hideMySpotInfoMarkerView()
            _myMapManager.reloadMySpotSource()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_RECORDING -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecord()
                }
            }
        }
        // Every request code, including the recording one, is passed on to the map manager. The
        // check avoids touching the lateinit property before it is assigned.
        if (this::_myMapManager.isInitialized) {
            _myMapManager.permissionResult(requestCode, permissions, grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * One back press closes every open state at once. The exit dialog appears only when none was
     * open. result stays false for the back key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var result = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            var processed = false
            if (_pointInquiryMode) {
                // 地点照会モードの場合
                togglePointInquiry(false)
                processed = true
            }
            if (_planMode) {
                // While the save button is visible, back saves the plan instead of leaving plan
                // mode.
                if (contentMainBinding.planSaveButton.visibility == View.VISIBLE) {
                    savePlan()
                } else {
                    togglePlanMode(false)
                }

                processed = true
            }
            if (_pointSearchLayoutStatus != 0) {
                togglePointSearchLayout(0)
                processed = true
            }
            if (PreferenceHelper.layerSetting.shownWws()) {
                clearWws()
                processed = true
            }
            if (_myMapManager.rulerVisible) {
                _myMapManager.toggleRulerLayer(null) {
                    contentMainBinding.rulerFab.setImageResource(if (it) R.drawable.ic_ruler_ban else R.drawable.ic_ruler)
                }
                processed = true
            }
            if (contentMainBinding.navigationBanFab.visibility == View.VISIBLE) {
                toggleNavigationLayout(false)
                processed = true
            }
            if (!processed) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.exit_title)
                    .setMessage(
                        getString(
                            R.string.exit_text,
                            getString(R.string.app_name)
                        )
                    )
                    .setPositiveButton(R.string.exit) { _, _ -> finish() }
                    .setNegativeButton(R.string.cancel) { _: DialogInterface, _: Int -> }.show()
            }
        } else {
            result = super.onKeyDown(keyCode, event)
        }
        return result
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // ツールバーを更新
        Util.updateToolbar(binding.appBarMain.toolbar)

        // 表示中のダイアログを画面回転に合わせて再生成
        if (_lineSelectDialogFragment != null && _lineSelectDialogFragment!!.isAdded) {
            _lineSelectDialogFragment?.recreateDialogByScreenRotate()
        }

    }

    private fun setAisSchedule(restartIfRunning: Boolean = false) {
        if (!MyEnvironment.enableAis) {
            return
        }
        // A null _lastBilled counts as not billed, so AIS runs only after billing is known to be
        // true and the AIS display preference is on.
        val needRunning = _lastBilled == true && PreferenceHelper.displayAIS
        // _aisRunnableIsRunning keeps _aisRunnable from being posted twice; each branch changes it
        // together with the post or removal.
        if (!_aisRunnableIsRunning) {
            if (needRunning) {
                CoroutineScope(Dispatchers.Main).launch {
                    // A null _networkConnected counts as offline, so the AIS layer is hidden and
                    // cleared until a connection is reported.
                    if (_networkConnected != true) {
                        // ネットワークが無い場合
                        contentMainBinding.aisText.visibility = View.GONE
                        _myMapManager.toggleAISLayer(true)
                        _myMapManager.updateAis(null)
                    } else {
                        // ネットワークがある場合
                        contentMainBinding.aisText.visibility = View.VISIBLE
                        _myMapManager.toggleAISLayer()
                    }
                }
                _handler.post(_aisRunnable)
                _aisRunnableIsRunning = true
                Log.d(MainActivity::class.simpleName, "ais 開始")
                addDebugMessage("ais start")
            }
        } else {

            if (!needRunning) {
                // 停止
                CoroutineScope(Dispatchers.Main).launch {
                    contentMainBinding.aisText.visibility = View.GONE
                    _myMapManager.toggleAISLayer(true)
                    _myMapManager.updateAis(null)
                }
                // This removes any pending post of _aisRunnable, so it does not run again until
                // setAisSchedule starts it.
                _handler.removeCallbacks(_aisRunnable)
                _aisRunnableIsRunning = false
                Log.d(MainActivity::class.simpleName, "ais 停止")
                addDebugMessage("ais stop")
            } else {
                // 表示文字変更
                CoroutineScope(Dispatchers.Main).launch {
                    if (_networkConnected != true) {
                        // ネットワークが無い場合
                        contentMainBinding.aisText.visibility = View.GONE
                        _myMapManager.toggleAISLayer(true)
                        _myMapManager.updateAis(null)
                    } else {
                        // ネットワークがある場合
                        contentMainBinding.aisText.visibility = View.VISIBLE
                        _myMapManager.toggleAISLayer()
                    }
                }

                // The pending run is removed before reposting so that only one instance stays
                // queued. _lastAisServiceTime is reset so the next run does not use the previous
                // service time.
                if (restartIfRunning) { // 再起動
                    _handler.removeCallbacks(_aisRunnable)
                    _lastAisServiceTime = null
                    _handler.post(_aisRunnable)
                }
            }
        }
    }

}
