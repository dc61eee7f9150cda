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

/**
 * This is the main map screen. It implements the listeners of the dialogs and fragments it opens,
 * so their results come back here.
 */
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
    private lateinit var _locationService: LocationService
    private lateinit var _spotSearchFragment: SpotSearchFragment
    lateinit var _layerTimeControlFragment: LayerTimeControlFragment

    private var _intentFilter = IntentFilter()

    lateinit var _myMapManager: MyMapManager

    /**
     * The values passed to togglePointSearchLayout here are 0 (cancel), 2 (expand) and 3 (edit
     * text).
     */
    private var _pointSearchLayoutStatus = 0

    val _handler = Handler(Looper.getMainLooper())
    lateinit var binding: ActivityMainBinding
    lateinit var contentMainBinding: ContentMainBinding

    private lateinit var searchLayout:ViewGroup

    //ナビゲーション
    private var _navigationCurrentChartNo  = -1       //表示中のチャート番号
    private lateinit var _currentNavigationDrawList: List<Map<String, String?>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)

        contentMainBinding = binding.appBarMain.contentMain
        contentMainBinding.mapView.onCreate(savedInstanceState)

        // The !! makes onCreate fail if the inflated layout has no search layout.
        searchLayout = binding.appBarMain.searchLayout!!
        setContentView(binding.root)

        setSupportActionBar(binding.appBarMain.toolbar)

        val menu = binding.navView.menu

        menu.findItem(R.id.nav_tyouseki).setActionView(R.layout.nav_premium_star)
        menu.findItem(R.id.nav_weather).setActionView(R.layout.nav_premium_star)
        menu.findItem(R.id.nav_download_map).setActionView(R.layout.nav_premium_star)
        menu.findItem(R.id.nav_ship_certificate).setActionView(R.layout.nav_premium_star)

        BuildConfig.apply {
            if ("release" == "debug") {
                contentMainBinding.debugMessageLayout.visibility = View.VISIBLE
                val corporateLoginStateText =
                    contentMainBinding.debugMessageLayout.findViewById<TextView>(R.id.corporateLoginStateText)
                if (MyEnvironment.isNps()) {
                    corporateLoginStateText.visibility = View.VISIBLE
                } else {
                    corporateLoginStateText.visibility = View.GONE
                }
            }
        }

        //スプラッシュからのエラーメッセージ表示
        if (intent.hasExtra("SPLASH_ACTIVITY_BUNDLE_KEY")) {
            // hasExtra only proves the key exists. If the value is not a Bundle, getBundleExtra
            // gives null and the !! throws.
            val bundle = intent.getBundleExtra("SPLASH_ACTIVITY_BUNDLE_KEY")!!
            if (bundle.containsKey("ERROR_MESSAGES")) {
                // The typed getSerializable overload exists only from API 33, so older devices use
                // the untyped one. Either way, only the list itself is type-checked, not its
                // elements.
                val messageList =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle.getSerializable(
                        "ERROR_MESSAGES",
                        ArrayList::class.java
                    ) else bundle.getSerializable("ERROR_MESSAGES")
                if (messageList != null) {
                    (messageList as? ArrayList<Pair<String, String>>)?.forEach {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(it.first)
                            .setMessage(it.second)
                            .setPositiveButton(R.string.close) { _, _ ->
                            }.show()
                    }
                }
            }
        }

        // The ruler button is offered only in the NPS environment.
        if (MyEnvironment.isNps()) {
            binding.appBarMain.contentMain.rulerFab.show()
        } else {
            contentMainBinding.rulerFab.hide()
        }

        // Only the actions are collected into the filter here; nothing is registered with it in
        // this method.
        _intentFilter.addAction(LocationService.NOTIFY_CURRENT_STATUS_ACTION)
        _intentFilter.addAction(Billing.BILLING_ACTION)

        //セットアップレイアウト可変にする
        contentMainBinding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener {

        }

        val drawerLayout: DrawerLayout = binding.drawerLayout
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, binding.appBarMain.toolbar!!,
            R.string.drawer_open, R.string.drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)

        //リストをタッチした場合にマップが移動しないように
        searchLayout.setOnTouchListener { _, _ -> true }

        //残りのフラグメントたちのセットアップ
        _spotSearchFragment =
            supportFragmentManager.findFragmentById(R.id.spotSearchFragment) as SpotSearchFragment
        _layerTimeControlFragment =
            supportFragmentManager.findFragmentById(R.id.layerTimeControlFragment) as LayerTimeControlFragment

        _spotSearchFragment.apply {
            this.setListener(object : SpotSearchFragment.SpotSearchFragmentListener {
                override fun onClickRow(spot: SpotContainer) {
                    if (spot.isMySpot()) {
                        _myMapManager.reloadMySpotSource(spot.mySpot!!.id)
                    } else {
                        _myMapManager.reloadSpotSource(spot.spot)
                    }

                    if (_pointSearchLayoutStatus == 2) {
                        togglePointSearchLayout(2)
                    }
                }

                override fun onClickEditText() {
                    togglePointSearchLayout(3)
                }

                override fun onClickSGuide(sguideFileName: String) {
                    this@MainActivity.showSGuide(sguideFileName)
                }

                override fun onClickEditCancel() {
                }

                override fun onClickCancel() {
                    togglePointSearchLayout(0)
                }

                override fun onClickExpand() {
                    togglePointSearchLayout(2)
                }

            })
        }

        //スケールビュー
        contentMainBinding.scaleView.setListener { scales ->
            if (::_myMapManager.isInitialized) {
                _myMapManager.setupScale(scales)
            }
        }

        // GlobalScope is not tied to this activity, so the load keeps running if the activity is
        // destroyed. Only the effect on EntityCache is used, since the callback is empty.
        GlobalScope.launch {
            EntityCache.loadMySpotList {
            }
        }

        contentMainBinding.rulerFab.setOnClickListener {
            it.elevation = 1F
            // Both branches end navigation mode. Turning the ruler off hides the navigation area
            // and the scale; turning it on shows them.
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
                    _myMapManager.clearRulerPoint()
                } catch (_: UninitializedPropertyAccessException) {
                }
                finishNavigationMode()
                _myMapManager.firstMarkerEnableBothSide(Pair(MyMapManager.FirstMarkerKey.RULER_MARKER, 0))
                // disableRuler is cleared only when the ruler is turned on; turning it off leaves
                // it unchanged.
                Prefs.Ruler.disableRuler = false
            }
        }

        contentMainBinding.layerFab.setOnClickListener {
            // mapManagerが早く追加されてる可能性がないとは言えない・・・
            try {
                // layerSetting() reads _myMapManager. If the map manager is not ready yet, the
                // catch below tells the user and reloads the map file; any other exception is only
                // shown as a toast.
                LayerSettingDialogFragment.newInstance(this, _myMapManager.layerSetting())
                    .show(
                        supportFragmentManager,
                        "LayerSettingDialog"
                    )
            } catch (e: Exception) {
                when (e) {
                    is UninitializedPropertyAccessException -> {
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
                                        _myMapManager.paramaterResultSet =
                                            resultSet
                                        _myMapManager.currentOrOuterPath =
                                            currentOrOuterPath
                                        _myMapManager.headerText = headerText
                                        _myMapManager.renewMapSource()
                                    }

                                    override fun onFailure(type: MapFileLoader.LoadFromType?) {
                                        // The failure dialog is suppressed while the map manager
                                        // is already updating.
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
                AddMyPointDialogFragment.newInstance(
                    _myMapManager.getVisibleBoundingBox().centerLat,
                    _myMapManager.getVisibleBoundingBox().centerLng,
                    _myMapManager.mapService.mapView.boundingBox.zoomLevel
                ).show(supportFragmentManager, "AddMyPointDialogFragment")
            }
        }

        contentMainBinding.moveCenterFab.setOnClickListener {
            if (::_myMapManager.isInitialized) {
                _myMapManager.doFocusFirstPosition()
            }
        }

        contentMainBinding.planEndButton.setOnClickListener {
            // The plan buttons act only in PLAN record state. They read _myMapManager without an
            // initialization check.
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
                    _myMapManager.locationService = _locationService
                    RecordFromContinuationDialogFragment.newInstance(_myMapManager.plan().plan.track_no).show(
                        supportFragmentManager,
                        "RecordFromContinuationDialog"
                    )
                }
            }
        }

        contentMainBinding.pointInquiryBanFab.setOnClickListener {
            PointInquiryBanner.hide(
                contentMainBinding
            )
            _myMapManager.mapService.mapView.removePointInquiryLayerForever()
            Prefs.Ban.let {
                it.setPointInquiryBanState(true)

                val pointInquiryBanList = it.getPointInquiryBanList().toMutableList()
                // Each tap appends a new entry stamped from the current time, and repeated taps
                // add repeated entries.
                pointInquiryBanList.add(PreferenceHelper.PointBan(Date(System.currentTimeMillis()).getToday().halfHourToString()))
                it.setPointInquiryBanList(pointInquiryBanList)
            }
        }

        contentMainBinding.navigationBanFab.setOnClickListener{
            NavigationBanner.hide(contentMainBinding)
            _myMapManager.mapService.mapView.removeNavigationLayerForever()
            Prefs.Ban.let {
                it.setNavigationBanState(true)
                val navigationBanList = it.getNavigationBanList().toMutableList()
                navigationBanList.add(PreferenceHelper.NavigationBan(Date(System.currentTimeMillis()).getToday().halfHourToString()))
                it.setTideGraphBanList(navigationBanList)
            }
        }

        //ナビゲーションバー
        val includedNavigationInfoLayout = contentMainBinding.includedNavigationInfoLayout
        // This consumes touches on the control bar so they do not reach the map underneath.
        includedNavigationInfoLayout.navigationInfoControlLayout.setOnTouchListener { _, _ -> true }

        includedNavigationInfoLayout.navigationPrevButton.setOnClickListener {
            // _currentNavigationDrawList is lateinit and is not assigned in onCreate. It must be
            // set before these buttons are tapped, or the tap throws.
            if (_currentNavigationDrawList.isNotEmpty()) {
                // Which way "previous" goes depends on navigationNextFlag. From chart 3 with NEXT,
                // previous is 2 and next is 4. In the other direction they swap to 4 and 2. There
                // is no bounds check here, so the index may become -1 or the list size.
                val index =
                    if (_myMapManager.navigationNextFlag == MyMapManager.NavigationDirection.NEXT) _navigationCurrentChartNo - 1
                    else _navigationCurrentChartNo + 1

                moveNavigation(index)
            }
        }

        includedNavigationInfoLayout.navigationNextButton.setOnClickListener {
            if (_currentNavigationDrawList.isNotEmpty()) {
                val index =
                    if (_myMapManager.navigationNextFlag == MyMapManager.NavigationDirection.NEXT) _navigationCurrentChartNo + 1
                    else _navigationCurrentChartNo - 1

                moveNavigation(index)
            }
        }

        includedNavigationInfoLayout.navigationDecrementSpeedButton.setOnClickListener {
            // Parsing the speed text assumes it always holds a number, or this throws. The step is
            // then rounded through "%.1f" so float error does not pile up: 5.0 - 0.1 gives
            // 4.9000001, which becomes 4.9. If the formatted text does not parse back, for example
            // under a locale that writes a decimal comma, the average boat speed is used instead.
            val baseSpeed = includedNavigationInfoLayout.navigationBaseSpeed.text.toString().toFloat() - 0.1F
            val finalSpeed = "%.1f".format(baseSpeed).toFloatOrNull() ?: NavigationLoaderService.averageBoatSpeed
            setupSpeedTextAndSaveSpeed(finalSpeed)
            //ナビゲーションチャートの再読み込み
            loadNavigationChart(
                _navigationCurrentChartNo,
                _currentNavigationDrawList,
                _myMapManager.navigationNextFlag
            )
        }

        includedNavigationInfoLayout.navigationIncrementSpeedButton.setOnClickListener {
            // This is the same rounding as the decrement button. 4.9 + 0.1 gives 5.0 rather than
            // 5.0000002.
            val baseSpeed = includedNavigationInfoLayout.navigationBaseSpeed.text.toString().toFloat() + 0.1F
            val finalSpeed = "%.1f".format(baseSpeed).toFloatOrNull() ?: NavigationLoaderService.averageBoatSpeed
            setupSpeedTextAndSaveSpeed(finalSpeed)
            //ナビゲーションチャートの再読み込み
            loadNavigationChart(
                _navigationCurrentChartNo,
                _currentNavigationDrawList,
                _myMapManager.navigationNextFlag
            )
        }



        // 最初のお知らせを表示
        NotesOnUseDialogFragment.newInstance()
            .show(supportFragmentManager, NotesOnUseDialogFragment::class.simpleName)
        if (!PreferenceHelper.planIntroductionShowed) {
            PlanIntroductionDialogFragment.newInstance()
                .show(supportFragmentManager, PlanIntroductionDialogFragment::class.simpleName)
            PreferenceHelper.planIntroductionShowed = true
        }

        //gps確認
        val activity = (this@MainActivity)
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
        ) {
            // The settings prompt appears only when both GPS and network location are off, and is
            // delayed by 1 second.
            _handler.postDelayed({
                AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.configuration))
                    .setMessage(getString(R.string.useable_location))
                    .setPositiveButton(R.string.configuration) { _, _ ->
                        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        activity.startActivity(intent)
                    }
                    .setNegativeButton(R.string.close, null)
                    .create().show()
            }, 1000)

        }

        // These tasks start 2 seconds after onCreate. Each timer that is started is paired with
        // addCount under its own key, except the last-position notifier.
        _handler.postDelayed({
            startNotifyRalation()
            addCount(NOTIFY_RELATION)
            startServiceBurgerCheck()
            addCount(SERVICE_BURGER)
            startMapRefresh()
            addCount(MAP_REFRESH)
            startNotifyUpdateLastPosiition()
        }, 2000)


        //法人ログイン処理
        if (MyEnvironment.isNps()) {
            // Cleared on every onCreate, so the auto-login timer below starts with no stored
            // previous login time.
            PreferenceHelper.CorporateLogin.clearLastAutoLoginTime()
            // Once the network watch reports, the status watch starts only if a corporate login
            // already exists. The auto-login timer starts either way.
            networkStateWatchTimerTrigger(start = true) {
                if(CorporateUtil.loggedIn().loggedIn){
                    corporateLoginStatusWatchTimerTrigger(start = true)
                }
                corporateAutoLoginTimerTrigger(true)
            }
        }
    }

    companion object

}
