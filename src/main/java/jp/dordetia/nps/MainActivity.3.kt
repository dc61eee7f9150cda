/*
 * Wires the main screen's buttons and listeners inside onCreate to a shared map manager and
 * location service: a ruler toggle, a layer settings dialog, adding a point, recentering, plan
 * end/save/append, banning the two banners, and the navigation bar's chart stepping and speed
 * controls. Most handlers check or catch an uninitialized _myMapManager, because that manager is
 * assigned later than the listeners are set. The navigation handlers share
 * _navigationCurrentChartNo and _currentNavigationDrawList with moveNavigation and
 * loadNavigationChart. onCreate ends by starting background timers after a fixed delay.
 */
package jp.dordetia.nps

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.util.Date
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivityMainBinding
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.dto.SpotContainer
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.NotesOnUseDialogFragment
import jp.dordetia.nps.fragment.PlanIntroductionDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.fragment.SpotSearchFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.CorporateUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch


// Left out of MainActivity.kt: these parts of MainActivity's onCreate drive another program's map
// engine (MapFileLoader, MyMapFile, MapCommon, PointInquiryBanner, NavigationBanner, Prefs,
// RulerManager, NavigationLoaderService, setupScale, startNotifyRalation, ...), which exists
// nowhere in this project. MainActivity.kt wires the same buttons through its own handlers
// (toggleRuler, showLayerSettings, navigatePrev, ...), and its scale listener through
// updateCircles. This file is not compiled.
class MainActivity : BaseActivity(),
    LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener, MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener, ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener, SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener,
    BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {
    /**
     * Handed to _myMapManager only when a plan is being continued, and only while
     * LocationService.mConnected is true.
     */
    private lateinit var _locationService: LocationService
    //ナビゲーション
    private var _navigationCurrentChartNo  = -1       //表示中のチャート番号
    /**
     * Read by the prev, next and speed buttons, so it must be assigned before any of them is
     * pressed, because reading an unassigned lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var _currentNavigationDrawList: List<Map<String, String?>>

    override fun onCreate(savedInstanceState: Bundle?) {
        // ...
        //スケールビュー
        contentMainBinding.scaleView.setListener { scales ->
            if (::_myMapManager.isInitialized) {
                // Scale changes that arrive before the map manager exists are dropped, not queued.
                _myMapManager.setupScale(scales)
            }
        }

        // Toggles the ruler from RulerManager.rulerEnabled, swapping the button background and
        // showing or hiding the navigation area and scale view together; both branches end any
        // navigation mode in progress.
        contentMainBinding.rulerFab.setOnClickListener {
            it.elevation = 1F
            if (RulerManager.rulerEnabled) {
                RulerManager.rulerEnabled = false
                it.background = AppCompatResources.getDrawable(
                    this@MainActivity,
                    R.drawable.fab_misc_circle_background,
                )
                contentMainBinding.navigationArea.visibility = View.GONE
                contentMainBinding.scaleView.visibility = View.GONE
                finishNavigationMode()
            } else {
                RulerManager.rulerEnabled = true
                it.background = AppCompatResources.getDrawable(
                    this@MainActivity,
                    R.drawable.fab_misc_circle_background_enabled,
                )
                contentMainBinding.navigationArea.visibility = View.VISIBLE
                contentMainBinding.scaleView.visibility = View.VISIBLE

                // locationServiceと連撃させてmapManagerがあるときのみ動くようにする
                try {
                    // The manager may not exist yet when the ruler is switched on, so the
                    // missing-property error is swallowed and the toggle still completes.
                    _myMapManager.clearRulerPoint()
                } catch (_: UninitializedPropertyAccessException) {
                }
                finishNavigationMode()
                if (::_myMapManager.isInitialized) {
                    // Re-marks the ruler's first marker on both sides, starting at index 0, after
                    // the old ruler points were cleared above.
                    _myMapManager.firstMarkerEnableBothSide(Pair(MyMapManager.FirstMarkerKey.RULER_MARKER, 0))
                }
                // Only the enabling branch writes this preference; turning the ruler off leaves it
                // as it was.
                Prefs.Ruler.disableRuler = false
            }
        }

        contentMainBinding.layerFab.setOnClickListener {
            // mapManagerが早く追加されてる可能性がないとは言えない・・・
            try {
                // layerSetting() is read from the manager first, so an unassigned manager throws
                // before any dialog is created and control jumps to the catch below.
                LayerSettingDialogFragment.newInstance(this, _myMapManager.layerSetting())
                    .show(
                        supportFragmentManager,
                        "LayerSettingDialog"
                    )
            } catch (e: Exception) {
                when (e) {
                    is UninitializedPropertyAccessException -> {
                        // An unassigned manager shows a restart toast and then asks MapFileLoader
                        // to reload the map file, so later taps can find a manager with a source.
                        Toast.makeText(
                            this@MainActivity,
                            "設定に失敗しました。\nお手数ですが、再起動してください。",
                            Toast.LENGTH_LONG
                        ).show()
                        MapFileLoader.renewMapFile(
                            this@MainActivity,
                            completeListener = {
                                object : MapFileLoader.ReioadMapSourceListener {
                                    override fun onSuccessReload(
                                        resultSet: MutableMap<Int, MyMapFile.ExtractList>?,
                                        currentOrOuterPath: String,
                                        headerText: String
                                    ) {
                                        // The three loaded values are stored on the manager before
                                        // renewMapSource runs, so the renewal reads the new result
                                        // set, path and header.
                                        _myMapManager.paramaterResultSet =
                                            resultSet
                                        _myMapManager.currentOrOuterPath =
                                            currentOrOuterPath
                                        _myMapManager.headerText = headerText
                                        _myMapManager.renewMapSource()
                                    }

                                    override fun onFailure(type: MapFileLoader.LoadFromType?) {
                                        // The failure dialog is skipped while the manager reports
                                        // an update in progress.
                                        if (!_myMapManager._isUpdating) {
                                            AlertDialog.Builder(this@MainActivity)
                                                .setTitle("マップの読み込みに失敗しました")
                                                .setMessage("申し訳ございませんが、あまぐりアメダスマップを終了させて再起動してください。改善しない場合はお問い合わせください。")
                                                .setCancelable(true)
                                                .setPositiveButton(
                                                    R.string.close,
                                                ) { _, _ -> }.show()
                                        }
                                    }
                                }
                            })

                    }

                    else -> {
                        // Any other exception is shown with its toString text and triggers no
                        // reload.
                        Toast.makeText(
                            this@MainActivity,
                            "設定に失敗しました。(${e.toString()})",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        contentMainBinding.mypointFab.setOnClickListener {
            if (::_myMapManager.isInitialized) {
                // Opens the add-point dialog at the center of the visible area and at the current
                // zoom level; nothing happens before the manager exists.
                AddMyPointDialogFragment.newInstance(
                    _myMapManager.getVisibleBoundingBox().centerLat,
                    _myMapManager.getVisibleBoundingBox().centerLng,
                    _myMapManager.mapService.mapView.boundingBox.zoomLevel
                ).show(supportFragmentManager, "AddMyPointDialogFragment")
            }
        }

        contentMainBinding.moveCenterFab.setOnClickListener {
            if (::_myMapManager.isInitialized) {
                // Nothing happens until the manager exists.
                _myMapManager.doFocusFirstPosition()
            }
        }

        contentMainBinding.planEndButton.setOnClickListener {
            // Stopping acts only in the PLAN record state; in any other state the tap does
            // nothing.
            if (_myMapManager.recordState == MapCommon.RecordState.PLAN) {
                //マイ計画終了
                _myMapManager.stopPlan()
            }
        }

        contentMainBinding.planSaveButton.setOnClickListener {
            if (_myMapManager.recordState == MapCommon.RecordState.PLAN) {
                //マイ計画保存
                _myMapManager.savePlan {
                    (it as Activity).runOnUiThread {
                        // The save callback's argument is cast to Activity and the dialog is built
                        // inside runOnUiThread, so the result is shown on the UI thread. It cannot
                        // be cancelled, so it closes only through its button, which calls
                        // overridePendingTransition(0, 0).
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("保存完了")
                            .setMessage(it.getString(R.string.success_plan_save))
                            .setPositiveButton(R.string.close) { _, _ ->
                                it.overridePendingTransition(0, 0)
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }

        contentMainBinding.planAddButton.setOnClickListener {
            if (_myMapManager.recordState == MapCommon.RecordState.PLAN) {
                //マイ計画追記生性
                if (LocationService.mConnected) {
                    // The location service is attached before the dialog opens, so recording that
                    // continues from the plan's track_no has a location source.
                    _myMapManager.locationService = _locationService
                    RecordFromContinuationDialogFragment.newInstance(_myMapManager.plan().plan.track_no).show(
                        supportFragmentManager,
                        "RecordFromContinuationDialog"
                    )
                }
            }
        }

        contentMainBinding.pointInquiryBanFab.setOnClickListener {
            // Hides the point inquiry banner, removes its layer for good, and records the ban.
            PointInquiryBanner.hide(
                contentMainBinding
            )
            _myMapManager.mapService.mapView.removePointInquiryLayerForever()
            // The stored list is copied with toMutableList, extended by one entry stamped with the
            // current half-hour, and written back whole, so earlier entries are kept.
            Prefs.Ban.let {
                it.setPointInquiryBanState(true)

                val pointInquiryBanList = it.getPointInquiryBanList().toMutableList()
                pointInquiryBanList.add(PreferenceHelper.PointBan(Date(System.currentTimeMillis()).getToday().halfHourToString()))
                it.setPointInquiryBanList(pointInquiryBanList)
            }
        }

        contentMainBinding.navigationBanFab.setOnClickListener{
            NavigationBanner.hide(contentMainBinding)
            // Same sequence as the point inquiry ban, applied to the navigation banner, its layer
            // and its own ban list.
            _myMapManager.mapService.mapView.removeNavigationLayerForever()
            Prefs.Ban.let {
                it.setNavigationBanState(true)
                val navigationBanList = it.getNavigationBanList().toMutableList()
                navigationBanList.add(PreferenceHelper.NavigationBan(Date(System.currentTimeMillis()).getToday().halfHourToString()))
                it.setNavigationBanList(navigationBanList)
            }
        }

        //ナビゲーションバー
        val includedNavigationInfoLayout = contentMainBinding.includedNavigationInfoLayout
        // Returning true consumes every touch on the control strip, so touches there are not
        // passed on.
        includedNavigationInfoLayout.navigationInfoControlLayout.setOnTouchListener { _, _ -> true }

        includedNavigationInfoLayout.navigationPrevButton.setOnClickListener {
            if (_currentNavigationDrawList.isNotEmpty()) {
                // Which way is "previous" depends on the manager's direction flag. With chart 3
                // shown and NEXT set, prev moves to 2; with the other flag it moves to 4. An empty
                // draw list makes the tap do nothing.
                val index =
                    if (_myMapManager.navigationNextFlag == MyMapManager.NavigationDirection.NEXT) _navigationCurrentChartNo - 1
                    else _navigationCurrentChartNo + 1

                moveNavigation(index)
            }
        }

        includedNavigationInfoLayout.navigationNextButton.setOnClickListener {
            if (_currentNavigationDrawList.isNotEmpty()) {
                // Mirror of the prev button: with chart 3 shown and NEXT set, next moves to 4;
                // otherwise it moves to 2.
                val index =
                    if (_myMapManager.navigationNextFlag == MyMapManager.NavigationDirection.NEXT) _navigationCurrentChartNo + 1
                    else _navigationCurrentChartNo - 1

                moveNavigation(index)
            }
        }

        includedNavigationInfoLayout.navigationDecrementSpeedButton.setOnClickListener {
            // Lowers the displayed speed by 0.1 and rounds it to one decimal through the formatted
            // string. For example, 3.0 − 0.1 gives about 2.8999999, which is formatted as "2.9"
            // and parsed back to 2.9.
            val baseSpeed = includedNavigationInfoLayout.navigationBaseSpeed.text.toString().toFloat() - 0.1F
            // "%.1f" formats in the default locale, so where the decimal separator is a comma the
            // parse returns null and the average boat speed is used instead.
            val finalSpeed = "%.1f".format(baseSpeed).toFloatOrNull() ?: NavigationLoaderService.averageBoatSpeed
            // The new speed is saved first, and the current chart is then reloaded with the same
            // index, list and direction, so its values reflect the changed speed.
            setupSpeedTextAndSaveSpeed(finalSpeed)
            //ナビゲーションチャートの再読み込み
            loadNavigationChart(
                _navigationCurrentChartNo,
                _currentNavigationDrawList,
                _myMapManager.navigationNextFlag
            )
        }

        includedNavigationInfoLayout.navigationIncrementSpeedButton.setOnClickListener {
            val baseSpeed = includedNavigationInfoLayout.navigationBaseSpeed.text.toString().toFloat() + 0.1F
            // Same rounding and locale fallback as the decrement button, but adding 0.1: 3.0
            // becomes "3.1", which is parsed as 3.1.
            val finalSpeed = "%.1f".format(baseSpeed).toFloatOrNull() ?: NavigationLoaderService.averageBoatSpeed
            setupSpeedTextAndSaveSpeed(finalSpeed)
            //ナビゲーションチャートの再読み込み
            loadNavigationChart(
                _navigationCurrentChartNo,
                _currentNavigationDrawList,
                _myMapManager.navigationNextFlag
            )
        }

        // ...
        // These tasks start 2 seconds after onCreate. Each timer that is started is paired with
        // addCount under its own key, except the last-position notifier.
        _handler.postDelayed({
            // Runs once on _handler, 2000 ms after this point in onCreate; the calls run in the
            // order written.
            startNotifyRalation()
            addCount(NOTIFY_RELATION)
            startServiceBurgerCheck()
            addCount(SERVICE_BURGER)
            startMapRefresh()
            addCount(MAP_REFRESH)
            startNotifyUpdateLastPosiition()
        }, 2000)
    }

    companion object

}
