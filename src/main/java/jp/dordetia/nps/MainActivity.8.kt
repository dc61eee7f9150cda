package jp.dordetia.nps

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import com.mapbox.mapboxsdk.location.modes.CameraMode
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import jp.dordetia.nps.billing.Billing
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
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : BaseActivity(),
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
    lateinit var contentMainBinding: ContentMainBinding

    private val _handler: Handler = Handler(Looper.getMainLooper())

    private var _pointInquiryMode = false

    private lateinit var _myMapManager: MyMapManager

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Each request code runs only on RESULT_OK. Calls into _myMapManager are guarded by
            // isInitialized, so a result that arrives before the map manager is set is dropped
            // rather than throwing UninitializedPropertyAccessException.
            2 -> if (::_myMapManager.isInitialized && resultCode == RESULT_OK) {
                setAisSchedule()
                refreshView()
                _myMapManager.refresh()
                _myMapManager.locationInfoChangeForView()
            }
            1 -> if (resultCode == RESULT_OK) {
                Log.d(MainActivity::class.simpleName, "### onActivityResult")
                val spotId = if (data != null) {
                    if (data.hasExtra("SPOT_ID")) {
                        data.getIntExtra("SPOT_ID", 0)
                    } else if (data.hasExtra("CREATE_NEW_SPOT")) {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("マイポイント追加方法")
                            .setMessage("画面右下の旗に十字が描かれているアイコンを押すことで、マイポイントを追加できます")
                            .setNegativeButton(R.string.close, null)
                            .show()
                        null
                    } else {
                        null
                    }
                } else {
                    null
                }
                if (::_myMapManager.isInitialized) {
                    _myMapManager.reloadMySpotSource(spotId)
                }
            }
            4 -> if (resultCode == RESULT_OK) {
                val recordId: Int? = if (data != null) {
                    if (data.hasExtra("RECORD_ID")) {
                        data.getIntExtra("RECORD_ID", 0)
                    } else if (data.hasExtra("CREATE_NEW_RECORD")) {
                        // データ作成後、レコード記録開始する
                        Handler(Looper.getMainLooper()).post {
                            val intent = Intent(this, LocationService::class.java)
                            intent.putExtra("request_code", 0)
                            startForegroundService(intent)
                            toggleRecordMode(true)
                        }
                        null
                    } else {
                        null
                    }
                } else {
                    null
                }
                if (::_myMapManager.isInitialized) {
                    _myMapManager.reloadRecordSource(recordId)
                }
            }
            3 -> if (::_myMapManager.isInitialized && resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("PLAN_ID")) {
                        if (data.hasExtra("PLAN_EDIT_LINE_RESULT_KEY")) {
                            // Plans cannot be opened for line editing while navigation is running;
                            // the user only gets a dialog.
                            if (_myMapManager.navigationStatus().navigationing()) {
                                AlertDialog.Builder(this)
                                    .setTitle("計画編集不可")
                                    .setMessage("ナビゲーション中につき、計画の編集が出来ません。ナビゲーションを終了した後に開始してください")
                                    .setPositiveButton(R.string.close, null)
                                    .show()
                            } else {
                                val planId = data.getIntExtra("PLAN_ID", 0)
                                // Plan.load runs off the main thread, and togglePlanMode must run
                                // on Main because it changes views.
                                GlobalScope.launch {
                                    // 計画を読み込み、計画モードで編集を開始する
                                    val plan = Plan.load(this@MainActivity, planId)
                                    withContext(Dispatchers.Main) {
                                        togglePlanMode(true, plan)
                                    }
                                }
                            }
                        } else {
                            // The 0 default is never used because hasExtra("PLAN_ID") was checked
                            // above.
                            val planId: Int? = data.getIntExtra("PLAN_ID", 0)
                            _myMapManager.reloadPlanSource(planId)
                        }
                    } else if (data.hasExtra("CREATE_NEW_PLAN")) {
                        // A new plan enters plan mode with no plan, and no existing plan is
                        // highlighted.
                        togglePlanMode(true)

                        _myMapManager.reloadPlanSource(null)
                    } else {
                        _myMapManager.reloadPlanSource(null)
                    }
                } else {
                    _myMapManager.reloadPlanSource(null)
                }
            }
            5 -> if (::_myMapManager.isInitialized && resultCode == RESULT_OK) {
                _myMapManager.refresh()
            }
        }
        // super runs for every request code, including ones not handled here.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This method reapplies visibility from the stored preferences. It is safe to call before the
     * map manager exists, because the anchor update is skipped then.
     */
    fun refreshView() {
        contentMainBinding.locationLayout.visibility =
            if (PreferenceHelper.locationNotation) View.VISIBLE else View.GONE
        contentMainBinding.distanceLayout.visibility =
            if (PreferenceHelper.getDistanceToCursor()) View.VISIBLE else View.GONE
        contentMainBinding.sogText.visibility =
            if (PreferenceHelper.speedDistanceUnit) View.VISIBLE else View.GONE
        contentMainBinding.cogText.visibility =
            if (PreferenceHelper.bearing) View.VISIBLE else View.GONE
        // When AIS is disabled, the AIS text visibility is left untouched.
        if (MyEnvironment.enableAis) {
            contentMainBinding.aisText.visibility =
                if (PreferenceHelper.displayAIS) View.VISIBLE else View.GONE
        }

        // The sample legend images are always hidden on refresh.
        contentMainBinding.sampleWindSpeedImage.visibility = View.GONE
        contentMainBinding.sampleWaveHeightSpeedImage.visibility = View.GONE
        contentMainBinding.sampleSeaSurfaceTempleratureImage.visibility = View.GONE

        // Point inquiry mode hides the time control regardless of subscription or layer settings.
        if (_pointInquiryMode) {
            contentMainBinding.layerTimeControlLayout.visibility = View.GONE
        } else {
            val pref = PreferenceHelper.layerSetting
            Billing.subscribedExecute(
                {
                    // 契約中はレイヤー設定に応じて時間操作を表示する
                    contentMainBinding.layerTimeControlLayout.visibility =
                        if (pref.hasTimeLayer()) View.VISIBLE else View.GONE
                },
                {
                    contentMainBinding.layerTimeControlLayout.visibility = View.GONE
                })
        }

        if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) {
            contentMainBinding.scaleView.metersOnly()
        } else {
            contentMainBinding.scaleView.milesOnly()
        }
        // INVISIBLE keeps the circles view's layout space, unlike the GONE used for the other
        // toggles.
        contentMainBinding.circlesView.visibility =
            if (PreferenceHelper.concentricCircle) View.VISIBLE else View.INVISIBLE

        if (::_myMapManager.isInitialized) {
            updateHeaddingUpPosition(_myMapManager.cameraMode())
        }
    }
    /**
     * This method places the heading-up anchor (center, bottom or right) and the matching cross
     * marker. The anchor is off-center only when tracking GPS or navigating.
     */
    private fun updateHeaddingUpPosition(cameraMode: Int, withMoveCamera: Boolean = false) {
        val navigationing = _myMapManager.navigationStatus().navigationing()
        val screenOrientationIsPortrait = Util.screenOrientationIsPortrait(this)
        // 同心円の基準位置 (0: 中央, 1: 画面下, 2: 画面右)
        var base = 0
        if (cameraMode != CameraMode.TRACKING_GPS && !navigationing) {
            _myMapManager.updateLocationComponentOptions(null, false)
            contentMainBinding.circlesView.baseIs(0)
            contentMainBinding.crossCenter.visibility = View.VISIBLE
            contentMainBinding.crossBottom.visibility = View.GONE
            contentMainBinding.crossRight.visibility = View.GONE
        } else {
            // The second argument is exactly the negation of the condition below, so the location
            // marker offset and the visible cross always agree on bottom versus center.
            _myMapManager.updateLocationComponentOptions(null, PreferenceHelper.getHeadingUpPositionBottomOfTheScreen() || (navigationing && !Util.isTablet(this)))

            if (!PreferenceHelper.getHeadingUpPositionBottomOfTheScreen() && (!navigationing || Util.isTablet(this))) {
                contentMainBinding.crossCenter.visibility = View.VISIBLE
                contentMainBinding.crossBottom.visibility = View.GONE
                contentMainBinding.crossRight.visibility = View.GONE
            } else {
                contentMainBinding.crossCenter.visibility = View.GONE
                // On a phone in landscape, the bottom edge is short, so the off-center anchor
                // moves to the right edge (base 2).
                if (!screenOrientationIsPortrait && !Util.isTablet(this)) {
                    contentMainBinding.crossBottom.visibility = View.GONE
                    contentMainBinding.crossRight.visibility = View.VISIBLE
                    base = 2
                } else {
                    contentMainBinding.crossBottom.visibility = View.VISIBLE
                    contentMainBinding.crossRight.visibility = View.GONE
                    base = 1
                }
            }
            contentMainBinding.circlesView.baseIs(base)
        }

        // The target is read now, before the 200 ms delay, so the delayed move restores the
        // position from before the marker offset changed.
        val cameraLatLng = _myMapManager.cameraPosition()
        // 表示位置の変更後、元のカメラ位置へ戻す
        if (withMoveCamera) {
            _handler.postDelayed({ _myMapManager.moveCameraTo(cameraLatLng) }, 200L)
        }
    }

    private fun openInGoogleMap() {
        val cp = _myMapManager.mapboxMap.cameraPosition
        // BigDecimal(double) keeps the exact binary value, and HALF_UP rounds to one decimal; zoom
        // 12.25 becomes 12.3.
        val value = BigDecimal(cp.zoom)
        val z = value.setScale(1, RoundingMode.HALF_UP)

        val uriBegin = "geo:%f,%f?z=%.1f&q=%f,%f%s"
        val qStr = "(表示点)"
        // Locale.JAPAN forces '.' as the decimal separator, because a comma locale would break the
        // geo URI. For example: geo:35.681236,139.767125?z=12.3&q=35.681236,139.767125(表示点).
        val uriString = java.lang.String.format(Locale.JAPAN, uriBegin, cp.target.latitude, cp.target.longitude, z.toFloat(),  cp.target.latitude, cp.target.longitude, qStr)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setPackage("com.google.android.apps.maps")
        intent.data = Uri.parse(uriString)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // If Google Maps is not installed, resolveActivity returns null and nothing happens, which
        // avoids ActivityNotFoundException.
        val resolveActivity = intent.resolveActivity(packageManager)
        if (resolveActivity != null) {
            startActivity(intent)
        }
    }
}
