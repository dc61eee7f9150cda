/*
 * Main map screen: it ties a map manager, the toolbar, the navigation drawer, floating buttons, a
 * sliding spot-search panel and many dialogs together, and gets the dialogs' results back through
 * the listener interfaces it implements. Lifecycle calls are passed on to the map view and to
 * _myMapManager, and many methods first check that the manager exists, then either skip the work
 * or repost themselves every second. Background state arrives from several threads: a broadcast
 * receiver (location service status and billing status), a ConnectivityManager callback, and
 * java.util.Timer tasks that, in the NPS environment, watch the network, watch the corporate login
 * status and repeat the auto-login. These feed setAisSchedule, which starts or stops a main-looper
 * runnable that keeps requesting AIS data while the user is billed and AIS display is on. Shared
 * flags are guarded by separate ReentrantLocks, and view updates from background threads are
 * switched to Dispatchers.Main.
 */
package jp.dordetia.nps

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivityMainBinding
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.databinding.NavigationInfoLayoutBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.dto.LocationServiceStatus
import jp.dordetia.nps.dto.SpotContainer
import jp.dordetia.nps.dto.corporate.CorporateData
import jp.dordetia.nps.dto.corporate.InactiveReason
import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.extentions.hideKeyboard
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.CreateBackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.NotesOnUseDialogFragment
import jp.dordetia.nps.fragment.PlanIntroductionDialogFragment
import jp.dordetia.nps.fragment.PointInquiryDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.fragment.SeaRescureDialogFragment
import jp.dordetia.nps.fragment.SpotSearchFragment
import jp.dordetia.nps.fragment.TideDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.mapscaleview.Scales
import jp.dordetia.nps.util.CorporateUtil
import jp.dordetia.nps.util.LocationFormat
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.MapUtil
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.util.Util
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

/**
 * This is the main map screen. It implements the listeners of the dialogs and fragments it opens,
 * so their results come back here.
 *
 * Main map screen. It serves the navigation drawer and receives callbacks from many dialogs and
 * fragments, which is why it implements so many listener interfaces.
 */
class MainActivity : BaseActivity(),
    LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener,
    MyMapManager.MyMapManagerListener, AddMyPointDialogFragment.OnChangeMyPointListener,
    ActivityCompat.OnRequestPermissionsResultCallback, LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener, RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener, BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    // ナビゲーションメニュー
    lateinit var binding: ActivityMainBinding

    // コンテンツレイアウト
    lateinit var contentMainBinding: ContentMainBinding

    // ブロードキャストレシーバー
    private val _broadcastReceiver = MainBroadcastReceiver()

    // Intentフィルター
    private var _intentFilter = IntentFilter()

    // 航海計画フラグ（航海計画モードが有効な状態か無効な状態かを示す）
    private var _planMode = false

    // メニュー
    var _menu: Menu? = null

    // 記録中か否か（航海記録の記録をとっているかどうかを示す）
    private var _recording = false

    // 記録中記録ID
    private var _recordingId: Int? = null

    // ネットワーク状態
    // null means the network state is not known yet; only updateNetworkState sets it.
    private var _networkConnected: Boolean? = null

    // 法人ログイン状態
    private var _lastLoginStatus: LoginStatus? = null

    // 前回のAIS表示設定
    private var _lastDisplayAis: Boolean? = null

    // 前回の課金状態
    // Null means no billing status has been received yet.
    private var _lastBilled: Boolean? = null

    // 法人ログインエラーダイアログ
    var _corporateLoginErrorAlertDialog: AlertDialog? = null

    // パーミッションリクエストコード
    companion object {
        /**
         * Permission request codes. noticeAndRequestPermission passes the literal 3 and the
         * background-location requests pass the literal 2, which equal the POST_NOTIFICATIONS and
         * ACCESS_BACKGROUND_LOCATION values here.
         */
        const val PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 1  // READ_PHONE_STATE
        const val PERMISSION_REQUEST_CODE_ACCESS_BACKGROUND_LOCATION_FROM_START_RECORD =
            2  // ACCESS_BACKGROUND_LOCATION
        const val PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS = 3  // POST_NOTIFICATIONS

        // リクエストコード
        private const val REQUEST_CODE_MY_SPOT = 1
        /**
         * The activity-result codes here equal the literals passed to startActivityForResult and
         * matched in onActivityResult: 1 for MySpotActivity, 2 for SettingsActivity, 3 for
         * PlanActivity, 4 for RecordActivity and 5 for MarintikActivity.
         */
        private const val REQUEST_CODE_SETTING = 2
        private const val REQUEST_CODE_PLAN = 3
        private const val REQUEST_CODE_RECORD = 4
        private const val REQUEST_CODE_MARINTIK = 5

        /**
         * 200 ms, the same length the search panel animations set through the literal 200.
         */
        private const val ANIMATION_DURATION = 200L

        // 法人自動ログイン間隔（debug: 10分, release: 1時間）
        private val CORPORATE_AUTOLOGIN_INTERVAL: Long =
            if (BuildConfig.BUILD_TYPE == "debug") 10 * 60 * 1000L else 60 * 60 * 1000L

        /**
         * The six update helpers write the animator's current value into searchLayout's layout
         * params and request a new layout pass. They are companion functions, so they reach the
         * private searchLayout through the activity passed in. The cast to Int holds only for
         * animators built with ValueAnimator.ofInt.
         */
        private fun updateSearchHeightFirst(activity: MainActivity, valueAnimator: ValueAnimator) {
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

        /**
         * REQUEST_EDIT_PLAN (3) and REQUEST_RESULT_RECORD (4) are used by the info-edit callbacks,
         * so their results land in the 3 and 4 branches of onActivityResult, the same branches the
         * drawer's plan and record screens use.
         */
        val REQUEST_PERMISSIONS = 0
        private val REQUEST_RECORD = 1
        private val REQUEST_CREATE_PLAN = 2
        private val REQUEST_EDIT_PLAN = 3
        private val REQUEST_RESULT_RECORD = 4

        /**
         * Companion-object properties belong to the class, not to one activity instance, so any
         * recreated MainActivity sees the same values.
         */
        private var _editRecord: Record? = null
        private var _recordRequest: Boolean = false

        /**
         * Same value as the background-location request code, so when that permission is granted
         * onRequestPermissionsResult goes straight on to startRecord.
         */
        private const val PERMISSION_REQUEST_RECORDING = 2

        /**
         * The no-op handlers below leave the dialog to close by itself and do nothing else.
         */
        private fun onKeyDownDialogClick(di: DialogInterface, i: Int) { }

        // @formatter:off
        @SuppressLint("ClickableViewAccessibility") private fun consumeTouchEventSecond(v: View, event: MotionEvent): Boolean { return true }
        /**
         * Returning true consumes the touch, so it never reaches the map under the view. The touch
         * lambdas set in onCreate do the same.
         */
        @SuppressLint("ClickableViewAccessibility") private fun consumeTouchEvent(v: View, event: MotionEvent): Boolean { return true }
        private fun onDialogClickNoOp(di: DialogInterface, i: Int) { }
        private fun onNavigationDialogClick(di: DialogInterface, i: Int) { }
        // @formatter:on
    }

    /**
     * Last seen root layout size in dp, compared in onRootLayoutChanged. Both start at 0, so the
     * first real layout pass always counts as a change.
     */
    private var _layoutWidth = 0
    private var _layoutHeight = 0
    /**
     * Assigned inside setUpMap during onCreate. Reading a lateinit property before it is assigned
     * throws UninitializedPropertyAccessException, which is why many methods check
     * ::_myMapManager.isInitialized first.
     */
    lateinit var _myMapManager: MyMapManager
    private lateinit var _spotSearchFragment: SpotSearchFragment  //検索ウィンドウ
    lateinit var _layerTimeControlFragment: LayerTimeControlFragment
    /**
     * Kept so onConfigurationChanged can rebuild the line-select dialog after rotation while the
     * dialog is added.
     */
    var _lineSelectDialogFragment: LineSelectDialogFragment? = null
    /**
     * The spot search panel. togglePointSearchLayout slides it out with translationY in portrait
     * or translationX in landscape, and resizes it for the maximized state.
     */
    lateinit private var searchLayout: ViewGroup  // 地点検索ウィンドウ
    /**
     * Own-ship speed in the unit shown on screen (km/h, or converted when distances are shown in
     * miles). Buttons change it in 0.5 steps, and 0 means no arrival time is shown.
     */
    private var _navigationSpeed: Float = 0.0F

    // 地点問い合わせモード
    var _pointInquiryMode = false // 地点照会状態の場合はtrue

    /**
     * Registered in onResume and unregistered in onPause, so network changes are only heard while
     * the screen is in the foreground.
     */
    private val _networkCallback = NetworkCallback()

    // 最終AISサービス時刻
    var _lastAisServiceTime: Date? = null

    // 法人自動ログインタイマー
    private var _corporateAutoLoginTimer: Timer? = null

    // ロック
    private val _lock: ReentrantLock = ReentrantLock()

    // ネットワーク状態監視タイマー
    private var _networkStateWatchTimer: Timer? = null
    /**
     * Guards _networkConnected and the AIS start/stop decision. It is a ReentrantLock, so
     * updateNetworkState can call setAisSchedule while it already holds the lock, and
     * setAisSchedule can take it again.
     */
    private val _networkStateLock = ReentrantLock()

    // 法人ログイン状態監視タイマー
    private var _corporateLoginStatusWatchTimer: Timer? = null

    // 法人オフラインモードアウトダイアログ表示済みフラグ
    private var _corporateOfflineModeOutDialogShowed: Boolean = false

    // 法人プレミアムロックダイアログ表示済みフラグ
    private var _corporatePremiumLockDialogShowed: Boolean = false
    /**
     * Orders start and stop requests for the auto-login timer, which come from onResume, onPause
     * and the network watch timer's first tick on another thread.
     */
    private val _autoLoginTimerLock = ReentrantLock()

    // デバッグメッセッージ
    private val _debugMessage = mutableListOf<Pair<LocalDateTime, String>>()
    /**
     * Guards _debugMessage, which the Timer threads, the AIS runnable and the main thread all
     * append to.
     */
    private val _debugLock = ReentrantLock()

    // ハンドラ
    // Bound to the main looper, so posted runnables may touch views and the map.
    val _handler = Handler(Looper.getMainLooper())

    // AISのランナブル実行中か否か
    private var _aisRunnableIsRunning = false

    // ブロードキャストレシーバのLock
    private val _broadcastReceiverBillingActionLock = ReentrantLock()

    // AIS実行ランナブル
    private var _aisRunnable = object : Runnable {
        // One AIS pass, run on the main looper. Every path either schedules the next pass through
        // nextWatch or hands off to requestAis on a background dispatcher.
        override fun run() {
            Log.d(MainActivity::class.simpleName, "run")
            _aisRunnableIsRunning = true
            // The map manager is not created yet, so the pass is retried after the default 1
            // second.
            if (!this@MainActivity::_myMapManager.isInitialized) {
                nextWatch()
                addDebugMessage("ais mapbox not initialized")
                return
            }

            // Runs only while _lastDisplayAis is null or differs from the setting. It hides the
            // AIS text, toggles the AIS layer and stores false. On later passes with AIS still
            // off, the condition is false and the pass goes on to the steps below.
            if (!PreferenceHelper.displayAIS && (_lastDisplayAis == null || _lastDisplayAis != PreferenceHelper.displayAIS)) {
                try {
                    contentMainBinding.aisText.visibility = View.GONE
                    contentMainBinding.aisText.text =
                        getString(R.string.info_ais, "")
                    _myMapManager.toggleAISLayer()
                    _lastDisplayAis = false
                    addDebugMessage("ais displayAIS is false")
                } finally {
                    // 次の実行を待つ
                    nextWatch()
                }
                return
            }
            // Refreshes the subscription state on every pass. This activity reads billing status
            // in the BILLING_ACTION branch of MainBroadcastReceiver.
            Billing.checkSubscribed()
            // Offline: the unavailable notice is shown on Main, and the next pass waits for the
            // full computed interval instead of the 1-second retry.
            if (!Util.isConnected(this@MainActivity)) {
                CoroutineScope(Dispatchers.Main).launch {
                    showAisUnavailable(this@MainActivity)
                }
                nextWatch(true)
                return
            }

            // No nextWatch is posted on this path, so run() schedules no further pass here.
            // _aisRunnableIsRunning stays true.
            CoroutineScope(Dispatchers.Default).launch {
                requestAis()
            }
        }
    }

    /**
     * ネットワークコールバック
     * Network gain and loss are passed straight to updateNetworkState as connected true or false.
     */
    inner class NetworkCallback : ConnectivityManager.NetworkCallback() {
        // ネットワークが使用可能になった場合呼ばれる
        override fun onAvailable(network: Network) {
            // ConnectivityManager calls these methods on its own thread, not the main thread.
            // updateNetworkState takes the lock and leaves view work to coroutines and the main
            // handler.
            super.onAvailable(network)
            Log.d(MainActivity::class.simpleName, "The default network is now: $network")
            updateNetworkState(true)
        }

        // ネットワークが使用できなくなった場合呼ばれる
        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d(MainActivity::class.simpleName, "The last default network was: $network")
            updateNetworkState(false)
        }
    }

    /**
     * AISの次回実行を予約する
     * @param[calcNextTime] 更新間隔から次回実行時刻を計算するか否か
     */
    fun nextWatch(calcNextTime: Boolean = false) {
        // Default delay of 1 second. With calcNextTime, Util.nextAisIntervalMs works out the delay
        // from the last AIS service time and the interval preference. setAisSchedule sets the
        // service time to null before a restart.
        var nextMs = 1 * 1000L
        if (calcNextTime) {
            nextMs = Util.nextAisIntervalMs(
                _lastAisServiceTime,
                PreferenceHelper.aisUpdateInterval
            )
        }
        Log.d(MainActivity::class.simpleName, "next ms: $nextMs")
        // Posting to the main-looper handler means run() always executes on the UI thread,
        // whatever thread called nextWatch.
        _handler.postDelayed(_aisRunnable, nextMs)
    }

    /**
     * デバッグメッセッージを追加
     * @param[msg] メッセージ
     */
    fun addDebugMessage(msg: String) {
        // In release builds this returns at once, so debug messages cost nothing there.
        if (BuildConfig.BUILD_TYPE != "debug") {
            return
        }

        _debugLock.withLock {
            _debugMessage.add(Pair(LocalDateTime.now(), msg))
            // Keeps only the newest 15 entries. Adding a 16th drops the oldest from the front of
            // the list.
            while (_debugMessage.count() > 15) {
                _debugMessage.removeAt(0)
            }

            // Each entry is shown as its HH:mm:ss time plus the message, one per line, through
            // DebugMessageFormatter.
            val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
            val debugMessage = _debugMessage.joinToString("\n", transform = DebugMessageFormatter(timeFormat))
            // Callers include Timer threads, so the TextView is written on Main. The joined string
            // was built under the lock, so the coroutine only reads a finished value.
            CoroutineScope(Dispatchers.Main).launch {
                contentMainBinding.debugMessageLayout.findViewById<TextView>(R.id.debugText).text =
                    debugMessage
            }
        }
    }

    /**
     * デバッグネットワーク状態表示
     * @param[online] オンラインか否か
     */
    private fun setDebugNetworkState(online: Boolean) {
        if (BuildConfig.BUILD_TYPE != "debug") {
            return
        }
        // The lock covers only launching the coroutine. The view write itself happens later on
        // Main.
        _debugLock.withLock {
            CoroutineScope(Dispatchers.Main).launch {
                contentMainBinding.debugMessageLayout.findViewById<TextView>(R.id.networkStateText)
                    .text = if (online) "オンライン" else "オフライン"
            }
        }
    }

    /**
     * デバッグ用法人ログイン状態表示
     */
    private fun setDebugCorporateLoginStatus() {
        if (BuildConfig.BUILD_TYPE != "debug") {
            return
        }
        _debugLock.withLock {
            CoroutineScope(Dispatchers.Main).launch {
                // The label is built from three fields of the login status: logged in, offline
                // mode and active. A user who is not logged in gets a single fixed label.
                val status = CorporateUtil.loggedIn()
                contentMainBinding.debugMessageLayout.findViewById<TextView>(R.id.corporateLoginStateText)
                    .text = "" + if (status.loggedIn) {
                    "法ロ" + (if (status.offlineMode) ":OFM" else "") + if (status.active) ":ENA" else ":DIS"
                } else {
                    "法未ロ"
                }
            }
        }
    }

    /**
     * 記録開始・停止状態更新
     * @param[recording] 記録開始か否か
     * @param[recordId] 記録ID
     */
    fun updateRecording(recording: Boolean, recordId: Int?) {
        // Passes the recording state to the map manager. If the manager does not exist yet, the
        // call reposts itself every second until it does, so a service status that arrives before
        // the map is set up is still applied.
        Log.d(
            MainActivity::class.simpleName,
            "update recording: " + (if (recording) "true" else "false") + " " + (recordId
                ?: "none")
        )
        // The same wait-and-retry pattern as toggleLayerWaitMapInitialize below.
        if (::_myMapManager.isInitialized) {
            this._myMapManager.updateRecording(recording, recordId)
        } else {
            _handler.postDelayed(Runnable {
                this.updateRecording(recording, recordId)
            }, 1000)
        }
    }

    /**
     * ウェイト付きレイヤー切り替え
     */
    fun toggleLayerWaitMapInitialize() {
        // Retries every 1 s until the map manager exists, then toggles the layer once.
        if (::_myMapManager.isInitialized) {
            this._myMapManager.toggleLayer()
        } else {
            _handler.postDelayed(Runnable {
                this.toggleLayerWaitMapInitialize()
            }, 1000)
        }
    }

    /**
     * 法人自動ログインタイマーのトリガ
     * @param[start] 開始か否か
     * @param[force] 強制か否か
     */
    fun corporateAutoLoginTimerTrigger(start: Boolean = true, force: Boolean = false) {
        // Cases: start=false cancels any timer and returns. force=true cancels and then builds a
        // new timer with no delay. start=true without force keeps a running timer, or else builds
        // one whose first run waits for corporateAutoLoginDelay. Each timer then repeats every
        // CORPORATE_AUTOLOGIN_INTERVAL.
        _autoLoginTimerLock.withLock {
            if (!start || force) {
                addDebugMessage("Auto login Timer stop")
                if (_corporateAutoLoginTimer != null) {
                    // A cancelled java.util.Timer cannot schedule again, so the field is set to
                    // null and a later start builds a new Timer.
                    _corporateAutoLoginTimer!!.cancel()
                    _corporateAutoLoginTimer!!.purge()
                    _corporateAutoLoginTimer = null
                }
                if (!start) {
                    return
                }
            }
            // Already running and not forced, so a second timer is never stacked on the first.
            if (_corporateAutoLoginTimer != null) {
                return
            }
            _corporateAutoLoginTimer = Timer()

            // 開始
            val delay = if (force) 0L else CorporateUtil.corporateAutoLoginDelay(
                CORPORATE_AUTOLOGIN_INTERVAL
            )
            // Delay shown in whole seconds. For example, 90 500 ms prints as 90.
            addDebugMessage("Auto login Timer start force delay: " + (delay / 1000) + "sec")
            // The task runs on the Timer's own background thread, so login work and debug messages
            // come from off the UI thread.
            _corporateAutoLoginTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Any throwable is swallowed. An uncaught exception in a TimerTask would end
                    // the Timer's thread and stop all later auto-logins.
                    try {
                        val loginStatus = CorporateUtil.loggedIn()
                        // Only a user who is already logged in is logged in again. The attempt
                        // time is recorded before the login starts.
                        if (loginStatus.loggedIn) {
                            addDebugMessage("Auto login")
                            PreferenceHelper.CorporateLogin.setLastAutoLoginTime()
                            CorporateUtil.login(
                                this@MainActivity, CorporateAutoLoginHandler(
                                    this@MainActivity
                                )
                            )
                        }
                    } catch (t: Throwable) {
                        // 握りつぶす
                    }
                }
            }, delay, CORPORATE_AUTOLOGIN_INTERVAL)

        }
    }

    /**
     * 法人ログイン状態ウォッチタイマー
     */
    private fun corporateLoginStatusWatchTimerTrigger(start: Boolean)
    {
        // Three cases: stop cancels and clears the timer, start while one exists does nothing, and
        // start otherwise begins polling the login status every 5 s from time 0.
        if(start == false)
        {
            if(_corporateLoginStatusWatchTimer != null)
            {
                _corporateLoginStatusWatchTimer?.cancel()
                _corporateLoginStatusWatchTimer?.purge()
                _corporateLoginStatusWatchTimer = null
            }
            return
        }
        else if(_corporateLoginStatusWatchTimer != null)
        {
            return
        }
        else
        {
            _corporateLoginStatusWatchTimer = Timer()
            // Runs on the Timer thread. Dialogs are launched on Main, but the flags and
            // _lastLoginStatus are written from this thread.
            _corporateLoginStatusWatchTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // runCatching throws nothing out, so one failing poll does not stop the timer.
                    runCatching {
                        val loginStatus = CorporateUtil.loggedIn()
                        // Acts only when the status changes, judged by != on LoginStatus. The
                        // first poll always counts because _lastLoginStatus starts as null.
                        if (_lastLoginStatus == null || loginStatus != _lastLoginStatus) {
                            addDebugMessage("corporate login status changed")
                            _lastLoginStatus = loginStatus
                            // Logged in but inactive. Each kind of expiry dialog is shown at most
                            // once until the status becomes active again and clears both flags.
                            // For example: LOGIN_EXPIRED shows the lock alert, a later active
                            // status resets the flags, and a second expiry shows the alert again.
                            if (loginStatus.loggedIn && !loginStatus.active) {
                                // ログイン状態だが無効のステータス
                                if (loginStatus.inactiveReason == InactiveReason.LOGIN_EXPIRED &&
                                    _corporatePremiumLockDialogShowed == false
                                ) {
                                    // ログイン有効期限切れ
                                    _corporatePremiumLockDialogShowed = true
                                    // Dialogs need the main thread, and this code is on the Timer
                                    // thread.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        showCorporateLoginLockAlert()
                                    }
                                } else if (loginStatus.inactiveReason == InactiveReason.OFFLINE_MODE_EXPIRED &&
                                    _corporateOfflineModeOutDialogShowed == false
                                ) {
                                    // オフライン連続期限切れ
                                    _corporateOfflineModeOutDialogShowed = true
                                    CoroutineScope(Dispatchers.Main).launch {
                                        showCorporateOfflineNotice(
                                            loginStatus
                                        )
                                    }
                                }
                            } else if (loginStatus.active) {
                                // アクティブであれば各種ダイアログ表示フラグを解除
                                if (_corporatePremiumLockDialogShowed ||
                                    _corporateOfflineModeOutDialogShowed
                                ) {
                                    // Clearing the flags lets each dialog show again after a later
                                    // expiry.
                                    _corporatePremiumLockDialogShowed = false
                                    _corporateOfflineModeOutDialogShowed = false
                                }
                            }
                            // サブスク状態をチェック
                            Billing.checkSubscribed()
                        }
                    }
                }
            }, 0, 5000)
        }
    }

    /**
     * ネットワーク状態ウォッチタイマー
     * - 2秒ごとにネットワーク状態を確認する。
     * - 法人ユーザーの場合はネットワーク状態に応じてオフラインモードを切り替える。
     */
    private fun networkStateWatchTimerTrigger(
        start: Boolean = true,
        firstProc: () -> Unit = NetworkStateWatchEmpty
    )
    {
        // Three cases: stop cancels and clears, start while one runs does nothing, and start
        // otherwise checks the state every 2 s. firstProc runs once, on the first tick that gets
        // past the two early returns below.
        if(start == false)
        {
            if(_networkStateWatchTimer != null)
            {
                _networkStateWatchTimer?.cancel()
                _networkStateWatchTimer?.purge()
                _networkStateWatchTimer = null
            }
            return
        }
        else if(_networkStateWatchTimer != null)
        {
            return
        }
        else
        {
            _networkStateWatchTimer = Timer()
            // Captured by the task and changed from the Timer thread. Only that thread reads it
            // after scheduling.
            var first = true
            _networkStateWatchTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // runCatching keeps a failing tick from ending the Timer thread.
                    runCatching {
                        _networkStateLock.withLock {
                            // _networkConnected stays null until updateNetworkState first runs in
                            // onResume, so until then the tick does nothing, and firstProc waits
                            // too.
                            if(_networkConnected == null) return@withLock
                            // After a failed auto-login, the offline-mode switch is skipped. The
                            // return also skips firstProc for this tick.
                            if(CorporateData.corporateLastAutoLoginFailure == true)
                            {
                                // 最後の自動ログインが失敗している場合はオフラインモード処理をスキップ
                                addDebugMessage("Corporate OfflineMode switch skip")
                                return@withLock
                            }
                            // Only logged-in corporate users switch offline mode. Online ends it,
                            // offline starts it, and each switch checks the subscription again.
                            if(CorporateUtil.loggedIn().loggedIn == true)
                            {
                                if(_networkConnected == true)
                                {
                                    // 法人ユーザーでオンライン時の場合はオフラインモード中なら解除
                                    if(PreferenceHelper.CorporateLogin.isOfflineMode == true)
                                    {
                                        // オフラインモード中であれば解除
                                        PreferenceHelper.CorporateLogin.unsetOfflineMode()
                                        Billing.checkSubscribed()
                                        addDebugMessage("Corporate OfflineMode end")
                                    }
                                }
                                else
                                {
                                    // 法人ユーザーでオフライン時の場合はオフラインモード開始
                                    if(PreferenceHelper.CorporateLogin.isOfflineMode == false)
                                    {
                                        // Set before the notice is launched. The next 2-second
                                        // tick sees offline mode as already set and does not show
                                        // the notice again.
                                        PreferenceHelper.CorporateLogin.setOfflineMode()
                                        Billing.checkSubscribed()
                                        addDebugMessage("Corporate OfflineMode start")
                                        CoroutineScope(Dispatchers.Main).launch {
                                            showNetworkOfflineNotice()
                                        }
                                    }
                                }
                            }
                            // In onCreate, firstProc starts the login status watch for a logged-in
                            // user and the auto-login timer.
                            if (first) {
                                firstProc.invoke()
                                first = false
                            }
                        }
                    }
                }
            }, 0, 2000)
        }
    }

    /**
     * Called from the network callback thread and from onResume with the current connectivity.
     */
    private fun updateNetworkState(connected: Boolean)
    {
        setDebugNetworkState(connected)
        // Stores the state and restarts AIS under one lock hold. restartIfRunning=true makes an
        // AIS loop that is already running clear its last service time and post again at once.
        _networkStateLock.withLock {
            _networkConnected = connected
            setAisSchedule(true)
        }
    }

    /**
     * With an activity that is reused instead of recreated, only the map is refreshed. The layout
     * and timers are left as they are.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Activityが破棄されず再度起動された場合はマップを更新
        if (this::_myMapManager.isInitialized) {
            _myMapManager.refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Order matters: both bindings exist before setUpMap runs, and setContentView comes after,
        // using the inflated root.
        binding = ActivityMainBinding.inflate(layoutInflater)

        contentMainBinding = binding.appBarMain.contentMain
        // The map view's onCreate runs inside setUpMap, which also creates the map manager.
        setUpMap(savedInstanceState).invoke()

        // The binding exposes the panel as nullable. The !! throws if the layout in use has no
        // searchLayout.
        searchLayout = binding.appBarMain.searchLayout!!
        setContentView(binding.root)

        setSupportActionBar(binding.appBarMain.toolbar)

        val menu = binding.navView.menu

        // Marks the four premium drawer items with a star view. updatePremiumStarVisible later
        // decides whether the stars show.
        menu.findItem(R.id.nav_tyouseki).setActionView(R.layout.nav_premium_star)
        menu.findItem(R.id.nav_weather).setActionView(R.layout.nav_premium_star)
        menu.findItem(R.id.nav_download_map).setActionView(R.layout.nav_premium_star)
        menu.findItem(R.id.nav_ship_certificate).setActionView(R.layout.nav_premium_star)

        // The debug overlay shows only in debug builds, and its corporate login line only in the
        // NPS environment.
        if (BuildConfig.BUILD_TYPE == "debug") {
            contentMainBinding.debugMessageLayout.visibility = View.VISIBLE
            val corporateLoginStateText =
                contentMainBinding.debugMessageLayout.findViewById<TextView>(R.id.corporateLoginStateText)
            if (MyEnvironment.isNps()) {
                corporateLoginStateText.visibility = View.VISIBLE
            } else {
                corporateLoginStateText.visibility = View.GONE
            }
        }

        //スプラッシュからのエラーメッセージ表示
        if (intent.hasExtra("SPLASH_ACTIVITY_BUNDLE_KEY")) {
            // hasExtra does not guarantee the extra is a Bundle, so the !! throws if it is
            // something else.
            val bundle = intent.getBundleExtra("SPLASH_ACTIVITY_BUNDLE_KEY")!!
            if (bundle.containsKey("ERROR_MESSAGES")) {
                // From API 33 the typed getSerializable overload is used. Older versions use the
                // untyped call.
                val messageList =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle.getSerializable(
                        "ERROR_MESSAGES",
                        ArrayList::class.java
                    ) else bundle.getSerializable("ERROR_MESSAGES")
                // Each (title, message) pair becomes its own alert. If the value is not an
                // ArrayList, the safe cast gives null and nothing is shown.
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

        // The ruler button exists only in the NPS environment.
        if (MyEnvironment.isNps()) {
            binding.appBarMain.contentMain.rulerFab.show()
        } else {
            contentMainBinding.rulerFab.hide()
        }

        // The filter takes location service status and billing results. The receiver is registered
        // with it in onResume and removed in onPause.
        _intentFilter.addAction(LocationService.NOTIFY_CURRENT_STATUS_ACTION)
        _intentFilter.addAction(Billing.BILLING_ACTION)

        //セットアップレイアウト可変にする
        contentMainBinding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener {
            onRootLayoutChanged()
        }

        val drawerLayout: DrawerLayout = binding.drawerLayout
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, binding.appBarMain.toolbar!!,
            R.string.drawer_open, R.string.drawer_close
        )
        // The toggle syncs the hamburger icon with the drawer state, and this activity handles the
        // item clicks.
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)

        //リストをタッチした場合にマップが移動しないように
        searchLayout.setOnTouchListener { _, _ -> true }

        //残りのフラグメントたちのセットアップ
        _spotSearchFragment =
            supportFragmentManager.findFragmentById(R.id.spotSearchFragment) as SpotSearchFragment
        // Both fragments are declared in the layout. The cast fails at startup if either id holds
        // another fragment type.
        _layerTimeControlFragment =
            supportFragmentManager.findFragmentById(R.id.layerTimeControlFragment) as LayerTimeControlFragment

        _spotSearchFragment.apply {
            this.setListener(object : SpotSearchFragment.SpotSearchFragmentListener {
                // A tapped result reloads the matching source. If the panel is maximized, toggling
                // with 2 returns it to the normal open size.
                override fun onClickRow(spot: SpotContainer?) {
                    if (spot == null) return
                    if (spot.isMySpot) {
                        _myMapManager.reloadMySpotSource(spot.mySpot!!.id)
                    } else {
                        _myMapManager.reloadSpotSource(spot.spot)
                    }

                    // 2 is POINT_SEARCH_LAYOUT_STATUS_MAX, which toggles between maximized and
                    // normal size.
                    if (_pointSearchLayoutStatus == 2) {
                        togglePointSearchLayout(2)
                    }
                }

                // 3 is POINT_SEARCH_LAYOUT_STATUS_UNKNOWN, which always expands the panel to full
                // size and enables text editing.
                override fun onClickEditText() {
                    togglePointSearchLayout(3)
                }

                override fun onClickSGuide(sguideFileName: String?) {
                    this@MainActivity.showSGuide(sguideFileName)
                }

                override fun onClickEditCancel() {
                }

                // 0 hides the panel and the keyboard.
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
            updateCircles(scales)
        }

        // Loads the my-spot list into EntityCache on a background coroutine. The callback is
        // empty, so nothing waits for it.
        GlobalScope.launch {
            EntityCache.loadMySpotList {
            }
        }

        // FABとパネルのボタン
        contentMainBinding.rulerFab.setOnClickListener { toggleRuler(it) }
        contentMainBinding.layerFab.setOnClickListener { showLayerSettings(it) }
        contentMainBinding.mypointFab.setOnClickListener { showAddMyPoint(it) }
        contentMainBinding.moveCenterFab.setOnClickListener { toggleCamera(it) }
        contentMainBinding.planEndButton.setOnClickListener { togglePlanModeClick(it) }
        contentMainBinding.planSaveButton.setOnClickListener { savePlanClick(it) }
        contentMainBinding.planAddButton.setOnClickListener { addPlanPoint(it) }
        contentMainBinding.pointInquiryBanFab.setOnClickListener { togglePointInquiryClick(it) }
        contentMainBinding.navigationBanFab.setOnClickListener { hideNavigation(it) }

        //ナビゲーションバー
        val includedNavigationInfoLayout = contentMainBinding.includedNavigationInfoLayout
        // Consumes touches on the navigation control bar so they do not reach the map.
        includedNavigationInfoLayout.navigationInfoControlLayout.setOnTouchListener { _, _ -> true }

        // Each button gets the included binding, so its handler can update the sibling buttons and
        // the speed text.
        includedNavigationInfoLayout.navigationPrevButton.setOnClickListener { navigatePrev(includedNavigationInfoLayout, it) }
        includedNavigationInfoLayout.navigationNextButton.setOnClickListener { navigateNext(includedNavigationInfoLayout, it) }
        includedNavigationInfoLayout.navigationDecrementSpeedButton.setOnClickListener { decreaseSpeed(includedNavigationInfoLayout, it) }
        includedNavigationInfoLayout.navigationIncrementSpeedButton.setOnClickListener { increaseSpeed(includedNavigationInfoLayout, it) }

        // 最初のお知らせを表示
        NotesOnUseDialogFragment.newInstance()
            .show(supportFragmentManager, NotesOnUseDialogFragment::class.simpleName)
        // The usage notes show on every onCreate, while the plan introduction shows only once
        // because of a stored flag.
        if (!PreferenceHelper.planIntroductionShowed) {
            PlanIntroductionDialogFragment.newInstance()
                .show(supportFragmentManager, PlanIntroductionDialogFragment::class.simpleName)
            PreferenceHelper.planIntroductionShowed = true
        }

        //gps確認
        val activity = (this@MainActivity)
        // With both the GPS and network providers off, a prompt to open location settings appears
        // after 1 second.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
        ) {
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

        // お知らせ確認と通知許可
        noticeAndRequestPermission()

        //法人ログイン処理
        if (MyEnvironment.isNps()) {
            // NPS startup: the last auto-login time is cleared, then the network watch starts. Its
            // first completed tick starts the login status watch, for a logged-in user, and the
            // auto-login timer.
            PreferenceHelper.CorporateLogin.clearLastAutoLoginTime()
            // The lambda runs on the Timer thread, not the main thread.
            networkStateWatchTimerTrigger(start = true) {
                if(CorporateUtil.loggedIn().loggedIn){
                    corporateLoginStatusWatchTimerTrigger(start = true)
                }
                corporateAutoLoginTimerTrigger(true)
            }
        }
    }

    /**
     * Hands two callbacks to Billing.subscribedExecute. Billing decides which one runs, and each
     * switches to Main before changing the premium stars.
     */
    internal fun updatePremiumStarVisible() {
        Billing.subscribedExecute({
            GlobalScope.launch(Dispatchers.Main) {
                premiumStarVisibleOne(this@MainActivity)
            }}, {
            GlobalScope.launch(Dispatchers.Main) {
                premiumStarVisibleTwo(this@MainActivity)
            }})
    }

    private fun onRootLayoutChanged() {
        // Sizes are turned into dp and truncated. For example, 1080 px at density 2.625 gives 411.
        val curWidth = (contentMainBinding.rootLayout.width / resources.displayMetrics.density).toInt()
        val curHeight = (contentMainBinding.rootLayout.height / resources.displayMetrics.density).toInt()
        // Only when both dimensions change. Rotating from 411x700 to 700x411 passes, while a
        // change in height alone does not.
        if (_layoutWidth != curWidth && _layoutHeight != curHeight) {
            _layoutWidth = curWidth
            _layoutHeight = curHeight

            // 200ミリ秒後にレイアウトを更新する
            _handler.postDelayed({ updateLayoutForScreenOrientation() }, 200)
        }
    }

    /**
     * Rebuilds the preference-driven views first, then sizes the buttons and panels for the
     * orientation.
     */
    private fun updateLayoutForScreenOrientation() {
        this.refreshView()

        val context = this
        // Portrait or tablet: normal-size FABs and a content-height sample panel. Landscape phone:
        // mini FABs and a sample panel fixed at 230 dp.
        if (Util.screenOrientationIsPortrait(context) || Util.isTablet(context)) {
            contentMainBinding.rulerFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.layerFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.mypointFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.moveCenterFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.pointInquiryBanFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.navigationBanFab.size = FloatingActionButton.SIZE_NORMAL

            val lp = contentMainBinding.sampleLayout.layoutParams
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentMainBinding.sampleLayout.layoutParams = lp
        } else {
            contentMainBinding.rulerFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.layerFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.mypointFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.moveCenterFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.pointInquiryBanFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.navigationBanFab.size = FloatingActionButton.SIZE_MINI

            val lp = contentMainBinding.sampleLayout.layoutParams
            lp.height =
                Util.convertDp2Px(230.0f, context).toInt()
            contentMainBinding.sampleLayout.layoutParams = lp
        }
        // Passes pixel sizes, which the search panel uses directly as layout widths and heights.
        updatePointSearchLayoutForScreenOrientation(contentMainBinding.rootLayout.width, contentMainBinding.rootLayout.height)
    }

    /**
     * Null scales are ignored. Otherwise the circles follow the scale view's top value.
     */
    private fun updateCircles(scales: Scales?) {
        scales?.let {
            contentMainBinding.circlesView.update(it.top())
        }
    }

    private fun toggleRuler(view: View) {
        // The second argument updates the ruler button icon once the layer has been toggled.
        _myMapManager.toggleRulerLayer(null, rulerFabIconUpdater())
    }

    private fun showLayerSettings(view: View) {
        val fragment = LayerSettingDialogFragment()
        fragment.show(this.supportFragmentManager, LayerSettingDialogFragment::class.simpleName)
    }

    private fun showAddMyPoint(view: View) {
        // A new my point starts at the map's current camera centre.
        val p = _myMapManager.mapboxMap.cameraPosition.target
        val fragment = AddMyPointDialogFragment.newInstance(p)
        fragment.show(supportFragmentManager, AddMyPointDialogFragment::class.simpleName)
    }

    private fun toggleCamera(view: View) {
        _myMapManager.toggleCameraMode()
    }

    private fun togglePlanModeClick(view: View) {
        togglePlanMode(false)
    }

    private fun savePlanClick(view: View) {
        savePlan()
    }

    private fun addPlanPoint(view: View) {
        _myMapManager?.addPlanEditPointCameraPosition()
    }

    private fun togglePointInquiryClick(view: View) {
        togglePointInquiry(false)
    }

    private fun hideNavigation(view: View) {
        toggleNavigationLayout(false)
    }

    private fun navigatePrev(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        // The arguments ask for the previous target. The pair returned says whether earlier and
        // later targets exist. INVISIBLE keeps the buttons' space so the layout does not shift.
        val (prev: Boolean, next: Boolean) = _myMapManager.navigationPositionChange(true, false)
        it.navigationPrevButton.visibility = if (prev) View.VISIBLE else View.INVISIBLE
        it.navigationNextButton.visibility = if (next) View.VISIBLE else View.INVISIBLE
    }

    private fun navigateNext(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        val (prev: Boolean, next: Boolean) = _myMapManager.navigationPositionChange(
            false,
            true
        )
        it.navigationPrevButton.visibility = if (prev) View.VISIBLE else View.INVISIBLE
        it.navigationNextButton.visibility = if (next) View.VISIBLE else View.INVISIBLE
    }

    private fun decreaseSpeed(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        // Steps down 0.5, then snaps down to a multiple of 0.5. For example, 2.3 becomes 1.8, then
        // 1.5. From 0.3 the result is -0.2, which toInt turns into 0.0.
        if (_navigationSpeed > 0) {
            _navigationSpeed -= 0.5f
            _navigationSpeed = (_navigationSpeed / 0.5f).toInt() * 0.5f
            it.navigationSettingSpeedText.text =
                String.format("%.1f%s", _navigationSpeed, UnitConvertor.speedUnit())
        }
    }

    private fun increaseSpeed(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        // Steps up 0.5 and snaps down to a multiple of 0.5. For example, 2.3 becomes 2.8, then
        // 2.5, and 2.0 becomes 2.5.
        _navigationSpeed += 0.5f
        _navigationSpeed = (_navigationSpeed / 0.5f).toInt() * 0.5f
        it.navigationSettingSpeedText.text =
            String.format(
                "%.1f%s",
                _navigationSpeed,
                UnitConvertor.speedUnit()
            )
    }

    private fun showLocationDialog() {
        // The positive button opens the system location settings. Cancel only closes the dialog.
        AlertDialog.Builder(this)
            .setMessage("\""+getString(R.string.app_name)+"\"で位置情報を利用できるようにするには、位置情報サービスをONにしてください")
            .setPositiveButton("設定") { dialog, which ->
                val intent = Intent()
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Starts the notice check first. The network call runs asynchronously, so the permission
     * request below does not wait for it.
     */
    private fun noticeAndRequestPermission() {
        noticeCheck()
        // 通知許可が必要な版で未許可なら許可を要求する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, notifications need a runtime grant. The request is made only when it
            // is not granted and the system offers no rationale. When a rationale is offered, no
            // request is made here.
            if (
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                // The literal 3 equals PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS.
                // onRequestPermissionsResult only forwards this code to the map manager.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3
                )
            }
        }
    }

    private fun updatePointSearchLayoutForScreenOrientation(mainWidth: Int, mainHeight: Int) {
        // The panel sits in a CoordinatorLayout, so these params are CoordinatorLayout params. Any
        // other parent would make the cast throw.
        val lp = (searchLayout.layoutParams as CoordinatorLayout.LayoutParams)
        var h: Int
        // Portrait: full width, a fixed height, with its vertical offset set from the current
        // state. Landscape: a fixed width and full height, with a horizontal offset.
        if (Util.screenOrientationIsPortrait(this)) {
            // Portraitモードになった→PortraitModeの大きさで表示
            lp.width = mainWidth
            lp.height = resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait)
            searchLayout.layoutParams = lp
            searchLayout.requestLayout()

            searchLayout.translationX = 0f
            when (_pointSearchLayoutStatus) {
                0 -> {
                    // Hidden in portrait means pushed down by its own height, so it sits just
                    // below the visible area.
                    searchLayout.translationY = resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait).toFloat()
                }
                1 -> {
                    searchLayout.translationY = 0f
                }
                2 -> {
                    // Maximized uses the parent's measured height as the panel height.
                    searchLayout.translationY = 0f
                    // 最大化サイズに
                    h = (searchLayout.parent as View).measuredHeight
                    // フルサイズにする
                    val lp = searchLayout.layoutParams
                    lp.height = h
                }
            }
        } else {
            lp.width = resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape)
            lp.height = mainHeight
            searchLayout.layoutParams = lp
            searchLayout.requestLayout()

            searchLayout.translationY = 0f
            when (_pointSearchLayoutStatus) {
                0 -> {
                    // Hidden in landscape means pushed left by its own width.
                    searchLayout.translationX = -resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape).toFloat()
                }
                1 -> {
                    searchLayout.translationX = 0f
                }
                2 -> {
                    searchLayout.translationX = 0f
                    // 最大化サイズに
                    h = (searchLayout.parent as View).measuredWidth
                    // フルサイズにする
                    val lp = searchLayout.layoutParams
                    lp.width = h
                }
            }
        }
        // The expand icon shows the collapse form only while maximized.
        _spotSearchFragment.setExpandImage(_pointSearchLayoutStatus == 2)
    }

    /**
     * 0 hidden, 1 open, 2 maximized. 3 is only a request to expand for editing: every branch
     * stores 0, 1 or 2, so _pointSearchLayoutStatus never holds 3.
     */
    private val POINT_SEARCH_LAYOUT_STATUS_HIDDEN = 0
    private val POINT_SEARCH_LAYOUT_STATUS_OPEN = 1
    private val POINT_SEARCH_LAYOUT_STATUS_MAX = 2
    private val POINT_SEARCH_LAYOUT_STATUS_UNKNOWN = 3
    private var _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_HIDDEN

    /**
     * SearchLayoutの開閉をする
     */
    private fun togglePointSearchLayout(force: Int = if (_pointSearchLayoutStatus == POINT_SEARCH_LAYOUT_STATUS_HIDDEN) POINT_SEARCH_LAYOUT_STATUS_OPEN else POINT_SEARCH_LAYOUT_STATUS_HIDDEN) {
        // 検索ビューの有効・無効を制御
        _spotSearchFragment.setEnable(force != POINT_SEARCH_LAYOUT_STATUS_HIDDEN)

        // force is the requested state. With no argument it toggles between hidden and open. Any
        // state other than hidden enables the search view. Sliding uses translation, and resizing
        // animates the layout params.
        var animatorX: ObjectAnimator?
        var animatorY: ObjectAnimator?
        when (force) {
            POINT_SEARCH_LAYOUT_STATUS_HIDDEN -> {
                // Hiding always turns off text editing and closes the keyboard first.
                _spotSearchFragment.updateEditTextEnable(false)
                hideKeyboard()
                if (Util.screenOrientationIsPortrait(this)) {
                    // Portrait
                    //変化前
                    val positionYs = intArrayOf(searchLayout.height, resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait)) //変化後(固定値)
                    //アニメーション処理
                    animatorY = ObjectAnimator.ofFloat(searchLayout, "translationY", resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait).toFloat())
                    animatorY.duration = 200
                    animatorY.start()
                    // While sliding out, the height also animates back to the fixed portrait
                    // height, so a maximized panel is normal size when it is next opened.
                    val animatorH = ValueAnimator.ofInt(* positionYs)
                    animatorH.duration = 200
                    animatorH.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.height = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorH.start()
                } else {
                    // Landscape
                    //変化前
                    val positionXs = intArrayOf(searchLayout.width, resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape)) //変化後(固定値)
                    //アニメーション処理
                    animatorX = ObjectAnimator.ofFloat(
                        searchLayout,
                        "translationX",
                        -resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape).toFloat()
                    )
                    animatorX.duration = 200
                    animatorX.start()
                    // Landscape form of the same step: the width returns to the fixed size while
                    // the panel slides left.
                    val animatorW = ValueAnimator.ofInt(* positionXs)
                    animatorW.duration = 200
                    animatorW.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.width = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorW.start()
                }
                _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_HIDDEN
            }
            POINT_SEARCH_LAYOUT_STATUS_OPEN -> {
                // Opening only slides the panel back into place. Its size stays as it was.
                if (Util.screenOrientationIsPortrait(this)) {
                    _spotSearchFragment.updateEditTextEnable(false)
                    hideKeyboard()
                    //アニメーション処理
                    animatorY = ObjectAnimator.ofFloat(searchLayout, "translationY", 0f)
                    animatorY.duration = 200
                    animatorY.start()
                } else {
                    _spotSearchFragment.updateEditTextEnable(false)
                    hideKeyboard()
                    //アニメーション処理
                    animatorX = ObjectAnimator.ofFloat(searchLayout, "translationX", 0f)
                    animatorX.duration = 200
                    animatorX.start()
                }
                _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_OPEN
            }
            POINT_SEARCH_LAYOUT_STATUS_MAX -> {
                // Toggles the size. If the panel already fills the parent, it shrinks to the fixed
                // size and becomes OPEN with editing off. Otherwise it grows to the parent's size
                // and becomes MAX with editing on. For example, a 600 px panel in an 1800 px
                // parent grows to 1800.
                val newStatus: Int
                if (Util.screenOrientationIsPortrait(this)) {
                    //変化後
                    var toHeight = (searchLayout.parent as View).measuredHeight
                    //変化前
                    val fromHeight = searchLayout.height
                    // Full size is detected by exact pixel equality with the parent's measured
                    // size.
                    if (toHeight == searchLayout.height) {
                        // 最大化済みなら通常サイズに戻す
                        toHeight = resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait)
                        _spotSearchFragment.updateEditTextEnable(false)
                        hideKeyboard()
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_OPEN
                    } else {
                        _spotSearchFragment.updateEditTextEnable(true)
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                    }
                    //アニメーション処理
                    val animatorH = ValueAnimator.ofInt(fromHeight, toHeight)
                    animatorH.duration = 200
                    animatorH.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.height = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorH.start()
                } else {
                    //変化後
                    var toWidth = (searchLayout.parent as View).measuredWidth
                    //変化前
                    val fromWidth = searchLayout.width
                    if (toWidth == searchLayout.width) {
                        // 最大化済みなら通常サイズに戻す
                        toWidth = resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape)
                        _spotSearchFragment.updateEditTextEnable(false)
                        hideKeyboard()
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_OPEN
                    } else {
                        _spotSearchFragment.updateEditTextEnable(true)
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                    }
                    //アニメーション処理
                    val animatorW = ValueAnimator.ofInt(fromWidth, toWidth)
                    animatorW.duration = 200
                    animatorW.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.width = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorW.start()
                }
                _pointSearchLayoutStatus = newStatus
            }
            // Always ends maximized with editing on. If it is already full size, it returns at
            // once, with no animation and without the expand-icon update below.
            POINT_SEARCH_LAYOUT_STATUS_UNKNOWN -> {
                if (Util.screenOrientationIsPortrait(this)) {
                    //変化後
                    val toHeight = (searchLayout.parent as View).measuredHeight
                    //変化前
                    val fromHeight = searchLayout.height
                    _spotSearchFragment.updateEditTextEnable(true)
                    if (toHeight == searchLayout.height) {
                        _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                        return
                    }
                    //アニメーション処理
                    val animatorH = ValueAnimator.ofInt(fromHeight, toHeight)
                    animatorH.duration = 200
                    animatorH.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.height = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorH.start()
                } else {
                    //変化後
                    val toWidth = (searchLayout.parent as View).measuredWidth
                    //変化前
                    val fromWidth = searchLayout.width
                    _spotSearchFragment.updateEditTextEnable(true)
                    if (toWidth == searchLayout.width) {
                        _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                        return
                    }
                    //アニメーション処理
                    val animatorW = ValueAnimator.ofInt(fromWidth, toWidth)
                    animatorW.duration = 200
                    animatorW.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.width = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorW.start()
                }
                _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
            }
        }
        // Runs for every branch that does not return early.
        _spotSearchFragment.setExpandImage(_pointSearchLayoutStatus == POINT_SEARCH_LAYOUT_STATUS_MAX)
    }

    private fun savePlan() {
        // The save dialog opens only for a plan that is both edited and savable. Otherwise plan
        // mode ends without saving.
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
        // Kept for the premium star updates, which run after billing status changes.
        _menu = menu
        updatePremiumStarVisible()
        return true
    }

    fun clearWws() {
        // PreferenceHelper.layerSetting is read, changed and written back as a whole. A change
        // made only to the read copy would not be stored.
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
            // Opening search first clears the wws overlay, then toggles between hidden and open.
            R.id.action_search -> {
                clearWws()
                togglePointSearchLayout()
                return true
            }
            R.id.action_switch -> {
                // This branch has no early return, so the result comes from
                // super.onOptionsItemSelected.
                Billing.subscribedExecute({
                    GlobalScope.launch(Dispatchers.Main) {
                        toggleLayerSetting(this@MainActivity)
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
        // Without a restart flag: starts AIS if it is needed and not running, and leaves a running
        // loop as it is.
        setAisSchedule(true)
    }

    /**
     * Asks LocationService for its current status. The activity reads the reply in the
     * NOTIFY_CURRENT_STATUS_ACTION branch of MainBroadcastReceiver.
     */
    private fun requestCurrentStatus() {
        val intent = Intent(this, LocationService::class.java)
        intent.putExtra(LocationService.REQUEST_CODE, LocationService.CURRENT_STATUS_REQUEST)
        try {
            Log.d(MainActivity::class.simpleName, "request current status")
            startService(intent)
        } catch (e: IllegalStateException) {
            // startService throws IllegalStateException when the app may not start a service yet.
            // The request is retried every second until it goes through.
            _handler.postDelayed({requestCurrentStatus()}, 1000)
        }
    }

    override fun onResume() {
        super.onResume()

        // The auto-login timer is stopped in onPause, so it is restarted here with a newly
        // computed delay.
        if (MyEnvironment.isNps()) {
            corporateAutoLoginTimerTrigger(true)
        }

        if (this::_myMapManager.isInitialized) _myMapManager.onResume()
        contentMainBinding.mapView.onResume()
        // The receiver is registered before the status request below is sent, so the reply can be
        // received.
        registerReceiver(_broadcastReceiver, _intentFilter)
        // Gives _networkConnected a value straight away, which lets the network watch timer get
        // past its null check.
        updateNetworkState(Util.isConnected(this))
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.registerDefaultNetworkCallback((_networkCallback))
        // The status request is sent 1 second after resume.
        _handler.postDelayed({requestCurrentStatus()}, 1000)
        Billing.checkSubscribed()
    }

    override fun onPause() {
        super.onPause()

        if (MyEnvironment.isNps()) {
            // Pairs with the start in onResume, so no auto-login runs while the screen is in the
            // background.
            corporateAutoLoginTimerTrigger(false)
        }

        if (this::_myMapManager.isInitialized) _myMapManager.onPause()
        // Undoes the registrations made in onResume. The network callback must be unregistered, or
        // a second register on the next resume would add it twice.
        unregisterReceiver(_broadcastReceiver)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(_networkCallback)
        contentMainBinding.mapView.onPause()
    }

    override fun onStop() {
        // The camera position is saved before super.onStop and before the map view stops.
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
            // Stops the NPS watch timers. The auto-login timer was already stopped in onPause.
            networkStateWatchTimerTrigger(false)
            corporateLoginStatusWatchTimerTrigger(false)
        }

        // Removes any pending AIS pass so none runs after destruction.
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
        // The layerSetting argument is not read. The map and the views rebuild from the stored
        // preferences.
        _myMapManager.toggleLayer()
        refreshView()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_news_help -> {
                // The downloaded area is worked out on a background coroutine, and the dialog is
                // shown on Main.
                GlobalScope.launch {
                    val downloadedArea = MapUtil.getDownloadedArea(this@MainActivity)
                    withContext(Dispatchers.Main) {
                        showNewsHelpDialog(downloadedArea)
                    }
                }
            }

            R.id.nav_point_inquiry -> {
                // Point inquiry cannot start while plan mode is on. Otherwise it clears the wws
                // overlay first.
                if (_planMode) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.point_inquiry_not_possible_dialog_title)
                        .setMessage(R.string.point_inquiry_not_possible_dialog_message)
                        .setPositiveButton(R.string.close) { _, _ -> }
                        .show()
                } else {
                    clearWws()
                    togglePointInquiry()
                }
            }

            R.id.nav_weather -> {
                // Premium items go through Billing.subscribedExecute with the fragment manager, so
                // Billing can show its own UI when needed.
                Billing.subscribedExecute({
                    // データロード関数を呼び出す
                    GlobalScope.launch(Dispatchers.Main) {
                        showWeatherDialog()
                    }
                }, supportFragmentManager)
            }

            R.id.nav_tyouseki -> {
                Billing.subscribedExecute({
                    // データロード関数を呼び出す
                    GlobalScope.launch(Dispatchers.Main) {
                        showTideDialog(this@MainActivity)
                    }
                }, supportFragmentManager)
            }
            R.id.nav_ship_certificate -> {
                Billing.subscribedExecute({
                    // データロード関数を呼び出す
                    GlobalScope.launch(Dispatchers.Main) {
                        showShipCertificateDialog(this@MainActivity)
                    }
                }, supportFragmentManager)
            }
            R.id.nav_marintik -> {
                startActivityForResult(Intent(this, MarintikActivity::class.java), 5)
            }
            R.id.nav_reload_exif_cache -> {
                // After confirmation, ReloadExifCacheDialogFragment does the reload and reports
                // back through reloadFinished.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.reload_exif_cache_dialog_message)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    val reloadExifCacheDialogFragment = ReloadExifCacheDialogFragment.newInstance()
                    reloadExifCacheDialogFragment.show(supportFragmentManager, CreateBackupDialogFragment::class.simpleName)
                }
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }
            R.id.nav_map_app -> {
                openInGoogleMap()
            }

            R.id.nav_manage_plan -> {
                val intent = Intent(this, PlanActivity::class.java)
                // Child screens get the current location. -1 marks that no plan is being
                // navigated.
                val center = _myMapManager.currentLocationLatLng()
                intent.putExtra("LATITUDE", center.latitude)
                intent.putExtra("LONGITUDE", center.longitude)
                intent.putExtra("NAVIGATIONING_PLAN_ID", _myMapManager.navigationStatus().navigationingPlan()?.id ?: -1)
                startActivityForResult(intent, 3)
            }

            R.id.nav_manage_record -> {
                val intent = Intent(this, RecordActivity::class.java)
                val center = _myMapManager.currentLocationLatLng()
                intent.putExtra("LATITUDE", center.latitude)
                intent.putExtra("LONGITUDE", center.longitude)
                startActivityForResult(intent, 4)
            }
            R.id.nav_start_record -> {
                // While recording, the item offers to stop. Otherwise it starts the permission and
                // start flow.
                if (_recording) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.stop_record_dialog_title)
                    builder.setMessage(R.string.stop_record_dialog_message)
                    builder.setPositiveButton(R.string.ok2) { _, _ ->
                        val serviceIntent = Intent(this, LocationService::class.java)
                        // LocationService is started again with STOP_REQUEST to tell it to stop
                        // recording. Record mode is switched off right away, without waiting for
                        // the service.
                        serviceIntent.putExtra(LocationService.REQUEST_CODE, LocationService.STOP_REQUEST)
                        // Record mode is switched off at once. The receiver later sets it again
                        // from the status the service broadcasts.
                        startService(serviceIntent)
                        toggleRecordMode(false)
                    }
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.show()
                } else {
                    // From API 29, recording needs background location. If it is not granted, a
                    // dialog offers either app settings or a request with code 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Android 10
                        if (ContextCompat.checkSelfPermission(
                                this,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            startRecord()
                        } else {
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                val builder = AlertDialog.Builder(this)
                                builder.setMessage(R.string.gps_check_permission_dialog_message)
                                builder.setNeutralButton(
                                    "\u8a2d\u5b9a\u3078"
                                ) { _, _ ->
                                    val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + this.packageName)
                                    )
                                    startActivity(intent)
                                }
                                builder.setPositiveButton(
                                    R.string.ok2
                                ) { _, _ ->
                                    requestPermissions(
                                        arrayOf(
                                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        ), 2
                                    )
                                }

                                builder.show()
                            }
                            else {
                                // The no-rationale branch shows the same dialog as the rationale
                                // branch.
                                val builder = AlertDialog.Builder(this)
                                builder.setMessage(R.string.gps_check_permission_dialog_message)
                                builder.setNeutralButton(
                                    "\u8a2d\u5b9a\u3078"
                                ) { _, _ ->
                                    val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + this.packageName)
                                    )
                                    startActivity(intent)
                                }
                                builder.setPositiveButton(
                                    R.string.ok2
                                ) { _, _ ->
                                    requestPermissions(
                                        arrayOf(
                                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        ), 2
                                    )
                                }

                                builder.show()
                            }
                        }
                    } else {
                        startRecord()
                    }
                }
            }

            R.id.nav_mypoint -> {
                val intent = Intent(this, MySpotActivity::class.java)
                val center = _myMapManager.currentLocationLatLng()
                intent.putExtra("LATITUDE", center.latitude)
                intent.putExtra("LONGITUDE", center.longitude)
                intent.putExtra("NAVIGATIONING_MY_SPOT_ID", _myMapManager.navigationStatus().navigationingMySpot()?.id ?: -1)
                startActivityForResult(intent, 1)
            }

            R.id.nav_backup -> {
                val backupDialogFragment = BackupDialogFragment()
                backupDialogFragment.show(supportFragmentManager, BackupDialogFragment::class.simpleName)
            }

            R.id.nav_setting -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivityForResult(intent, 2)
            }
            R.id.nav_download_map -> {
                Billing.subscribedExecute({
                    val intent = Intent(this, MapDownloadActivity::class.java)
                    startActivity(intent)
                }, supportFragmentManager)
            }

            R.id.nav_sea_rescue -> {
                // Any exception while reading the last known location becomes null, and the rescue
                // dialog opens either way.
                val loc = try {
                    _myMapManager.mapboxMap.locationComponent.lastKnownLocation
                } catch (e: Exception) {
                    null
                }
                val dl = SeaRescureDialogFragment.newInstance(loc)
                dl.show(supportFragmentManager, SeaRescureDialogFragment::class.simpleName)
            }

            R.id.nav_create_plan -> {
                // In plan mode this item acts like the save button.
                if (_planMode) {
                    savePlan()
                }
                else {
                    togglePlanMode(true)
                }
            }
        }
        // The drawer closes after every item, including ones that only open a dialog.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Routed on the request codes passed to startActivityForResult. super is still called
        // afterwards for all codes.
        when (requestCode) {
            // Settings: the AIS schedule, views and map are refreshed, but only once the map
            // manager exists.
            2 -> if (::_myMapManager.isInitialized && resultCode == RESULT_OK) {
                setAisSchedule()
                refreshView()
                _myMapManager.refresh()
                _myMapManager.locationInfoChangeForView()
            }
            1 -> if (resultCode == RESULT_OK) {
                Log.d(MainActivity::class.simpleName, "### onActivityResult")
                // SPOT_ID is passed on to reload. CREATE_NEW_SPOT shows a hint about the add
                // button and passes null, as does every other case.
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
                // CREATE_NEW_RECORD posts the service start and record mode to the main looper,
                // then reloads the record source with null.
                val recordId: Int? = if (data != null) {
                    if (data.hasExtra("RECORD_ID")) {
                        data.getIntExtra("RECORD_ID", 0)
                    } else if (data.hasExtra("CREATE_NEW_RECORD")) {
                        // データ作成後、レコード記録開始する
                        Handler(Looper.getMainLooper()).post {
                            val intent = Intent(this, LocationService::class.java)
                            intent.putExtra(LocationService.REQUEST_CODE, LocationService.START_REQUEST)
                            // A foreground service start with START_REQUEST.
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
            // Plan results: PLAN_ID with PLAN_EDIT_LINE_RESULT_KEY opens the plan for editing,
            // unless navigation is running. PLAN_ID alone reloads that plan. CREATE_NEW_PLAN
            // enters plan mode. Anything else reloads with null.
            3 -> if (::_myMapManager.isInitialized && resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("PLAN_ID")) {
                        if (data.hasExtra("PLAN_EDIT_LINE_RESULT_KEY")) {
                            if (_myMapManager.navigationStatus().navigationing()) {
                                AlertDialog.Builder(this)
                                    .setTitle("計画編集不可")
                                    .setMessage("ナビゲーション中につき、計画の編集が出来ません。ナビゲーションを終了した後に開始してください")
                                    .setPositiveButton(R.string.close, null)
                                    .show()
                            } else {
                                // Read before the coroutine starts, so the background code does
                                // not touch the Intent.
                                val planId = data.getIntExtra("PLAN_ID", 0)
                                // The plan is loaded off the main thread, and togglePlanMode must
                                // run on Main because it changes views.
                                GlobalScope.launch {
                                    // 計画を読み込み、計画モードで編集を開始する
                                    loadPlanAndApply(planId)
                                }
                            }
                        } else {
                            // A missing extra cannot happen here, because hasExtra was checked.
                            // The 0 default never applies.
                            val planId: Int? = data.getIntExtra("PLAN_ID", 0)
                            _myMapManager.reloadPlanSource(planId)
                        }
                    } else if (data.hasExtra("CREATE_NEW_PLAN")) {
                        togglePlanMode(true)

                        _myMapManager.reloadPlanSource(null)
                    } else {
                        _myMapManager.reloadPlanSource(null)
                    }
                } else {
                    _myMapManager.reloadPlanSource(null)
                }
            }
            // MarintikActivity: only the map is refreshed.
            5 -> if (::_myMapManager.isInitialized && resultCode == RESULT_OK) {
                _myMapManager.refresh()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each view's visibility is rebuilt from its preference, so this can be called after any
     * setting change.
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
        // The AIS text is touched only when the AIS feature is enabled at all.
        if (MyEnvironment.enableAis) {
            contentMainBinding.aisText.visibility =
                if (PreferenceHelper.displayAIS) View.VISIBLE else View.GONE
        }

        // All three sample legends are hidden first. The billing launchers below decide what is
        // shown again.
        contentMainBinding.sampleWindSpeedImage.visibility = View.GONE
        contentMainBinding.sampleWaveHeightSpeedImage.visibility = View.GONE
        contentMainBinding.sampleSeaSurfaceTempleratureImage.visibility = View.GONE

        // Point inquiry mode always hides the time controls. Otherwise the layer setting and the
        // subscription state decide.
        if (_pointInquiryMode) {
            contentMainBinding.layerTimeControlLayout.visibility = View.GONE
        } else {
            val pref = PreferenceHelper.layerSetting
            // 契約中はレイヤー設定に応じて時間操作を表示する
            Billing.subscribedExecute(
                RefreshViewLauncher(pref, this),
                TidalRefreshLauncher(pref, this))
        }

        // The scale shows either metres or miles, never both.
        if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) {
            contentMainBinding.scaleView.metersOnly()
        } else {
            contentMainBinding.scaleView.milesOnly()
        }
        contentMainBinding.circlesView.visibility =
            if (PreferenceHelper.concentricCircle) View.VISIBLE else View.INVISIBLE

        // The heading position needs the map manager, so it is skipped until that exists.
        if (::_myMapManager.isInitialized) {
            updateHeaddingUpPosition(_myMapManager.cameraMode())
        }
    }
    /**
     * base is the circles' anchor (0 centre, 1 bottom, 2 right). Example: navigating on a portrait
     * phone with the bottom preference off puts the location at the bottom with base 1. On a
     * tablet, with the preference off, it stays centred.
     */
    fun updateHeaddingUpPosition(cameraMode: Int, withMoveCamera: Boolean = false) {
        val navigationing = _myMapManager.navigationStatus().navigationing()
        val screenOrientationIsPortrait = Util.screenOrientationIsPortrait(this)
        // 同心円の基準位置 (0: 中央, 1: 画面下, 2: 画面右)
        var base = 0
        // Neither GPS tracking nor navigation: the location stays centred, and so do the cross and
        // the circles.
        if (cameraMode != CameraMode.TRACKING_GPS && !navigationing) {
            _myMapManager.updateLocationComponentOptions(null, false)
            contentMainBinding.circlesView.baseIs(0)
            contentMainBinding.crossCenter.visibility = View.VISIBLE
            contentMainBinding.crossBottom.visibility = View.GONE
            contentMainBinding.crossRight.visibility = View.GONE
        } else {
            // The location is placed low on screen when the bottom preference is on, or while
            // navigating on a phone.
            _myMapManager.updateLocationComponentOptions(null, PreferenceHelper.getHeadingUpPositionBottomOfTheScreen() || (navigationing && !Util.isTablet(this)))

            if (!PreferenceHelper.getHeadingUpPositionBottomOfTheScreen() && (!navigationing || Util.isTablet(this))) {
                contentMainBinding.crossCenter.visibility = View.VISIBLE
                contentMainBinding.crossBottom.visibility = View.GONE
                contentMainBinding.crossRight.visibility = View.GONE
            } else {
                contentMainBinding.crossCenter.visibility = View.GONE
                // A landscape phone uses the right-hand cross. Every other case uses the bottom
                // cross.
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

        // The camera target is read before any move. With withMoveCamera, the map is moved back to
        // it 200 ms later.
        val cameraLatLng = _myMapManager.cameraPosition()
        // 表示位置の変更後、元のカメラ位置へ戻す
        if (withMoveCamera) {
            _handler.postDelayed({ _myMapManager.moveCameraTo(cameraLatLng) }, 200L)
        }
    }

    private fun openInGoogleMap() {
        val cp = _myMapManager.mapboxMap.cameraPosition
        // Zoom is rounded to one decimal with HALF_UP. For example, 14.27 becomes 14.3.
        val value = BigDecimal(cp.zoom)
        val z = value.setScale(1, RoundingMode.HALF_UP)

        val uriBegin = "geo:%f,%f?z=%.1f&q=%f,%f%s"
        val qStr = "(表示点)"
        // Locale.JAPAN forces '.' as the decimal separator. The geo URI carries the centre twice,
        // once as the view point and once as a labelled query.
        val uriString = java.lang.String.format(Locale.JAPAN, uriBegin, cp.target.latitude, cp.target.longitude, z.toFloat(),  cp.target.latitude, cp.target.longitude, qStr)

        val intent = Intent(Intent.ACTION_VIEW)
        // Limited to the maps app package. If no activity resolves the intent, nothing happens.
        intent.setPackage("com.google.android.apps.maps")
        intent.data = Uri.parse(uriString)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val resolveActivity = intent.resolveActivity(packageManager)
        if (resolveActivity != null) {
            startActivity(intent)
        }
    }

    /**
     * Runs when the location or camera changes. The coordinates shown are the camera centre's, not
     * the device's.
     */
    override fun onInfoChange(locationLatLng: Location?, cameraLatLng: LatLng, distance: Distance) {

        val currentLatLng = locationLatLng?.run {
            LatLng(latitude, longitude)
        }

        LocationFormat.coordinateLocation(cameraLatLng).let { pair ->
            contentMainBinding.latitudeText.text = pair.first
            contentMainBinding.longitudeText.text = pair.second
        }

        // In fit-centre camera mode, distance and direction are shown as 0.
        val lowZoom = _myMapManager.cameraModeIsFitCenter()

        contentMainBinding.distanceText.text =
            String.format(getString(R.string.info_distance), UnitConvertor.distanceString(if (lowZoom) 0.0f else distance.distance))
        contentMainBinding.directionText.text =
            String.format(getString(R.string.info_distance), UnitConvertor.directionString(if (lowZoom) 0.0f else distance.directionFromStart))

        // Speed and course are updated only when a device location exists. Otherwise the old text
        // stays.
        locationLatLng?.run {
            contentMainBinding.sogText.text = String.format(getString(R.string.info_sog), UnitConvertor.speedString(speed))
            contentMainBinding.cogText.text = String.format(getString(R.string.info_cog), UnitConvertor.directionString(bearing))
        }

        val status = _myMapManager.navigationStatus()
        val includedNavigationInfoLayout = contentMainBinding.includedNavigationInfoLayout
        // While navigating, the distance is measured from the device to the target. In NPS the
        // bearing and arrival time are added.
        if (status.navigationing()) {

            val navigationLatLng = status.navigationLatLng()

            if (currentLatLng != null && navigationLatLng != null) {
                MapLocation.distanceBetween(currentLatLng, navigationLatLng).let { bearingDistance ->
                    includedNavigationInfoLayout.navigationDistanceText.text = UnitConvertor.distanceString(bearingDistance.distance)

                    if (MyEnvironment.isNps()) {
                        includedNavigationInfoLayout.navigationBearingText.text = UnitConvertor.directionString(bearingDistance.directionFromStart)

                        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

                        // A speed of 0 shows dashes instead of an arrival time.
                        if (_navigationSpeed == 0.0f) {
                            includedNavigationInfoLayout.navigationExpectedArrivalText.text = "-----"
                        } else {
                            // arrivalAtTime is given km/h. A metre display uses _navigationSpeed
                            // as it is, and a mile display converts it to kilometres first.
                            val arrivalAtTime =
                                MapLocation.arrivalAtTime(
                                    if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) _navigationSpeed else UnitConvertor.convertMileToKilometer(
                                        _navigationSpeed
                                    ), bearingDistance.distance
                                )
                            includedNavigationInfoLayout.navigationExpectedArrivalText.text = format.format(arrivalAtTime)
                        }
                    }
                }
            } else {
                includedNavigationInfoLayout.navigationDistanceText.text = "-----"
                if (MyEnvironment.isNps()) {
                    includedNavigationInfoLayout.navigationBearingText.text = "-----"
                }
            }
        }
    }

    /**
     * The tide dialog opens for the chosen point.
     */
    override fun onTideSelect(latLng: LatLng) {
        TideDialogFragment.newInstance(latLng).show(
            supportFragmentManager,
            TideDialogFragment::class.java.simpleName
        )
    }

    /**
     * A long press opens the add-my-point dialog at that point.
     */
    override fun onMapLongClick(latLng: LatLng) {
        AddMyPointDialogFragment.newInstance(latLng).show(
            supportFragmentManager,
            AddMyPointDialogFragment::class.java.simpleName
        )
    }

    override fun onClickMyPointInfoEditButton(mySpot: MySpot) {

        val intent = Intent(this, MySpotActivity::class.java)

        val latLng = _myMapManager.currentLocationLatLng()
        intent.putExtra("LATITUDE", latLng.latitude)
        intent.putExtra("LONGITUDE", latLng.longitude)
        intent.putExtra("MY_SPOT_ID", mySpot.id)
        // -1 marks that no my spot is being navigated.
        intent.putExtra("NAVIGATIONING_MY_SPOT_ID", _myMapManager.navigationStatus().navigationingMySpot().let { if (it != null) it.id else -1 })

        startActivityForResult(intent, 1)
    }

    override fun onClickPlanInfoEditButton(plan: Plan) {

        val intent = Intent(this, PlanActivity::class.java)

        val latLng = _myMapManager.currentLocationLatLng()
        intent.putExtra("LATITUDE", latLng.latitude)
        intent.putExtra("LONGITUDE", latLng.longitude)
        intent.putExtra("PLAN_ID", plan.id)
        intent.putExtra("NAVIGATIONING_PLAN_ID", _myMapManager.navigationStatus().navigationingPlan().let { if (it != null) it.id else -1 })

        // REQUEST_EDIT_PLAN is 3, so the result goes to the plan branch of onActivityResult.
        startActivityForResult(intent, REQUEST_EDIT_PLAN)
    }

    override fun onClickRecordInfoEditButton(record: Record) {

        val intent = Intent(this, RecordActivity::class.java)

        val latLng = _myMapManager.currentLocationLatLng()
        intent.putExtra("LATITUDE", latLng.latitude)
        intent.putExtra("LONGITUDE", latLng.longitude)
        intent.putExtra("RECORD_ID", record.id)

        // REQUEST_RESULT_RECORD is 4, so the result goes to the record branch.
        startActivityForResult(intent, REQUEST_RESULT_RECORD)
    }

    override fun onChangeRulerLayer(on: Boolean) {
        contentMainBinding.rulerFab.setImageResource(if (on) R.drawable.ic_ruler_ban else R.drawable.ic_ruler)
    }

    /**
     * Called while a plan is edited. The totals are updated, and canSave chooses between the end
     * and save buttons.
     */
    override fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean) {

        Log.d(MainActivity::class.java.simpleName, "distanceMeter: $distanceMeter editted: $planEditted")

        contentMainBinding.planTotalDisstanceTextView.text = UnitConvertor.distanceString(distanceMeter)
        contentMainBinding.planAssumedTimeTextView.text = UnitConvertor.assumedTime(distanceMeter)

        if (canSave) {
            contentMainBinding.planEndButton.visibility = View.GONE
            contentMainBinding.planSaveButton.visibility = View.VISIBLE
        } else {
            contentMainBinding.planEndButton.visibility = View.VISIBLE
            contentMainBinding.planSaveButton.visibility = View.GONE
        }

    }

    /**
     * The inquiry results are shown in a dialog.
     */
    override fun onGetPointInquiry(pointInquiries: List<String>) {
        PointInquiryDialogFragment.newInstance(pointInquiries).show(
            supportFragmentManager,
            PointInquiryDialogFragment::class.java.simpleName
        )
    }

    override fun onClickSGuide(sguideFileName: String) {
        showSGuide(sguideFileName)
    }

    /**
     * Starting navigation hides the search panel. A single target has no previous or next, so
     * those controls are hidden.
     */
    override fun onNavigationMySpot(latLng: LatLng?) {
        togglePointSearchLayout(POINT_SEARCH_LAYOUT_STATUS_HIDDEN)
        contentMainBinding.includedNavigationInfoLayout.navigationNextPrevLayout.visibility = View.INVISIBLE
        toggleNavigationLayout(true)
    }

    /**
     * A plan route shows previous and next buttons as the map manager reports them.
     */
    override fun onNavigationPlan(latLng: LatLng?, hasNextPrev: Pair<Boolean, Boolean>) {
        togglePointSearchLayout(POINT_SEARCH_LAYOUT_STATUS_HIDDEN)

        with(contentMainBinding.includedNavigationInfoLayout) {
            navigationPrevButton.visibility = if (hasNextPrev.first) View.VISIBLE else View.INVISIBLE
            navigationNextButton.visibility = if (hasNextPrev.second) View.VISIBLE else View.INVISIBLE
            navigationNextPrevLayout.visibility = View.VISIBLE
        }
        toggleNavigationLayout(true)
    }

    override fun onNavigationSpot(latLng: LatLng?) {
        togglePointSearchLayout(POINT_SEARCH_LAYOUT_STATUS_HIDDEN)
        contentMainBinding.includedNavigationInfoLayout.navigationNextPrevLayout.visibility = View.INVISIBLE
        toggleNavigationLayout(true)
    }

    override fun onUpdateCameraZoom(zoom: Double) {

        // The zoom message shows at zoom 14 and above. The early returns skip posting when it is
        // already in the right state.
        if (zoom >= 14.0) {
            if (contentMainBinding.zoomMessageTextView.visibility == View.VISIBLE) {
                return
            }
        } else {
            if (contentMainBinding.zoomMessageTextView.visibility == View.GONE) {
                return
            }
        }

        // Posted to the main handler, so the view changes on the UI thread.
        _handler.post {
            contentMainBinding.zoomMessageTextView.visibility = if (zoom >= 14.0) View.VISIBLE else View.GONE
        }
    }

    /**
     * When the map manager stops navigation by itself, the navigation panel closes.
     */
    override fun onNavigationAutoStop() {
        toggleNavigationLayout(false)
    }

    /**
     * The saved speed is kept in km/h. For a mile display it is turned into metres (times 1000)
     * and then into miles. With no saved value the speed is 0.
     */
    private fun toggleNavigationLayout(enable: Boolean) {
        if (enable) {
            // Speed取得
            contentMainBinding.navigationBanFab.visibility = View.VISIBLE
            val navigationSpeedOfOwnShipKMH = PreferenceHelper.navigationSpeedOfOwnShipKMH
            if (navigationSpeedOfOwnShipKMH == null) {
                _navigationSpeed = 0.0F
            } else {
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
            // Shows the info panel, then asks the map manager to push fresh info so the fields
            // fill at once.
            contentMainBinding.navigationInfoLayout.visibility = View.VISIBLE

            _myMapManager.locationInfoChangeForView()
        } else {
            // Closing the panel also cancels navigation in the map manager.
            _myMapManager.navigationCancel()
            contentMainBinding.navigationBanFab.visibility = View.GONE
            contentMainBinding.navigationInfoLayout.visibility = View.GONE
        }

        // Called in both cases, so the location marker and the crosses move back, and the camera
        // returns to where it was.
        updateHeaddingUpPosition(_myMapManager.cameraMode(), true)
    }

    private fun showSGuide(sguideFileName: String?) {
        // Opening the S guide viewer goes through Billing.subscribedExecute like the other premium
        // items.
        Billing.subscribedExecute({
            val intent = Intent(this, SGuideImageViewerActivity::class.java)
            intent.putExtra("SGUIDE_FILENAME", sguideFileName)
            startActivity(intent)
        }, supportFragmentManager)
    }

    override fun addNewMyPoint() {
        // Posted so the map calls run on the main looper.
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
        // Code 2 is the recording request. A first result of granted starts recording. Every code
        // is also passed to the map manager.
        when (requestCode) {
            PERMISSION_REQUEST_RECORDING -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecord()
                }
            }
        }
        if (this::_myMapManager.isInitialized) {
            _myMapManager.permissionResult(requestCode, permissions, grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The back key closes every active state in one press: inquiry, plan, search, wws, ruler and
     * navigation. The exit dialog appears only when none was active. The method returns false for
     * back.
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
            // In plan mode, a visible save button leads to the save flow. Otherwise plan mode ends
            // without saving.
            if (_planMode) {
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
        // false for the back key. Other keys return whatever super returns.
        return result
    }

    /**
     * The toolbar is updated, and an open line-select dialog is rebuilt for the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // ツールバーを更新
        Util.updateToolbar(binding.appBarMain.toolbar)

        // 表示中のダイアログを画面回転に合わせて再生成
        if (_lineSelectDialogFragment != null && _lineSelectDialogFragment!!.isAdded) {
            _lineSelectDialogFragment?.recreateDialogByScreenRotate()
        }

    }

    /**
     * Does nothing unless the AIS feature is enabled. Otherwise it starts, stops or refreshes the
     * AIS loop from the billing status and the display preference.
     */
    fun setAisSchedule(restartIfRunning: Boolean = false) {
        if (!MyEnvironment.enableAis) {
            return
        }
        _networkStateLock.withLock {
            // AIS is needed only when billing has been reported as true and display is on. A null
            // _lastBilled, before any billing broadcast, counts as not needed.
            val needRunning = _lastBilled == true && PreferenceHelper.displayAIS
            // Not running: it starts only if needed. Running: it stops if not needed, or else
            // updates the display and may restart.
            if (!_aisRunnableIsRunning) {
                if (needRunning) {
                    // The layer change happens on Main. Offline, the AIS layer is toggled with
                    // true and emptied. Online, the text is shown and the layer is toggled without
                    // an argument.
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
                    // Posting runs the first pass at once. Later passes come from nextWatch.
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
                    // Removing pending callbacks stops the loop. The flag is cleared, so a later
                    // call can start it again.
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

                    // The restart clears the last service time, so the next interval is worked out
                    // without the old service time.
                    if (restartIfRunning) { // 再起動
                        _handler.removeCallbacks(_aisRunnable)
                        _lastAisServiceTime = null
                        _handler.post(_aisRunnable)
                    }
                }
            }
        }
    }

    /**
     * With no argument, plan mode flips. Entering it turns point inquiry off without refreshing
     * views and shows the plan controls, while the drawer item becomes a stop item. The map
     * manager gets the new mode and an optional plan to edit.
     */
    internal fun togglePlanMode(planMode: Boolean = !_planMode, plan: Plan? = null) {
        _planMode = planMode
        val menu = binding.navView.menu
        if (_planMode) {
            // The second false skips refreshView.
            togglePointInquiry(false, false)
            contentMainBinding.planControlLayout.visibility = View.VISIBLE
            menu.findItem(R.id.nav_create_plan).title = getString(R.string.menu_stop_keikaku)
            menu.findItem(R.id.nav_create_plan).icon = getDrawable(R.drawable.ic_menu_stop)
            contentMainBinding.planEndButton.visibility = View.VISIBLE
            contentMainBinding.planSaveButton.visibility = View.GONE
        } else {
            contentMainBinding.planControlLayout.visibility = View.GONE
            menu.findItem(R.id.nav_create_plan).title = getString(R.string.menu_create_keikaku)
            menu.findItem(R.id.nav_create_plan).icon = getDrawable(R.drawable.ic_menu_start)
        }
        _myMapManager.setPlanMode(_planMode, plan)
    }

    /**
     * The ban button shows exactly while inquiry mode is on. refreshView can be skipped when the
     * caller refreshes the views itself.
     */
    internal fun togglePointInquiry(pointInquiryMode: Boolean = true, withoutRefreshView: Boolean = false) {
        _pointInquiryMode = pointInquiryMode
        if (pointInquiryMode) {
            contentMainBinding.pointInquiryBanFab.visibility = View.VISIBLE
        } else {
            contentMainBinding.pointInquiryBanFab.visibility = View.GONE
        }
        _myMapManager.setPointInquiryMode(pointInquiryMode)
        if(!withoutRefreshView){
            refreshView()
        }
    }

    /**
     * Only the label and the drawer item change here. LocationService is neither started nor
     * stopped.
     */
    internal fun toggleRecordMode(recording: Boolean) {
        _recording = recording
        contentMainBinding.recordingTextLabel.visibility = if (_recording) View.VISIBLE else View.GONE
        val menu = binding.navView.menu
        if (_recording) {
            menu.findItem(R.id.nav_start_record).title = getString(R.string.menu_stop_kiroku)
            menu.findItem(R.id.nav_start_record).icon = getDrawable(R.drawable.ic_menu_stop)
        } else {
            menu.findItem(R.id.nav_start_record).title = getString(R.string.menu_start_kiroku)
            menu.findItem(R.id.nav_start_record).icon = getDrawable(R.drawable.ic_menu_start)
        }
    }

    /**
     * The coroutine only builds the request. enqueue runs the call on OkHttp's own threads, and
     * NoticeCheckCallback handles the response.
     */
    private fun noticeCheck() {
        GlobalScope.launch {
            val client = OkHttpClient()
            val request: Request = Request.Builder().url("https://info.example/kaichouzuv/main/api/help.android.php?rtype=top").build()
            client.newCall(request).enqueue(NoticeCheckCallback(this@MainActivity))
        }
    }

    // 潮汐時刻が変更された
    override fun onChangeTidalTime(dateTimeString: String) {
        // The four layer time callbacks each pass the new time to the map manager, once it exists.
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateTidalTime(dateTimeString)
        }
    }

    // 風速時刻が変更された
    override fun onChangeWindSpeedTime(dateTime: Long) {
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateWindSpeedSource(dateTime)
        }
    }

    // 波高時刻が変更された
    override fun onChangeWaveHeightTime(dateTime: Long) {
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateWaveHeightSource(dateTime)
        }
    }

    // 海面水温時刻が変更された
    override fun onChangeSeaSurfaceTemperatureTime(dateTime: Long) {
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateSeaSurfaceTemperatureSource(dateTime)
        }
    }

    override fun onClickSave(name: String) {
        // After saving, plan mode ends and a saved message appears.
        _myMapManager.savePlan(name) {
            togglePlanMode(false)
            AlertDialog.Builder(this)
                .setTitle(R.string.save_plan_title)
                .setMessage(R.string.save_plan_saved_text)
                .setPositiveButton(R.string.ok2) { i, v ->

                }.show()
        }
    }

    override fun onClickEditSave() {
        // Saves the plan being edited under its current name, then ends plan mode and shows the
        // saved message.
        _myMapManager.savePlan {
            togglePlanMode(false)
            AlertDialog.Builder(this)
                .setTitle(R.string.save_plan_title)
                .setMessage(R.string.save_plan_saved_text)
                .setPositiveButton(R.string.ok2) { i, v ->

                }.show()
        }
    }

    override fun onClickFinish() {
        togglePlanMode(false)
    }

    /**
     * Runs on Default because of the database read. With no earlier record it does nothing.
     * Otherwise it opens the line-select dialog on Main, or continues the record directly.
     */
    override fun onClickStartCurrent() {
        CoroutineScope(Dispatchers.Default).launch {
            val record = MyDatabase.db.recordDao().findLast() ?: return@launch
            if (PreferenceHelper.voyageRecordChooseColor) {
                CoroutineScope(Dispatchers.Main).launch {
                    showLineSelectDialog(record)
                }
            } else {
                // Records from findLast are taken to have an id. A null id throws here.
                recordFromContinuation(record.id!!)
            }

        }
    }

    /**
     * Starts LocationService in the foreground, continuing recordId. lineSettingQuoteRecord is
     * added only when a line style was chosen. The UI changes go to Main because callers can be on
     * a background thread.
     */
    private fun recordFromContinuation(recordId: Int, lineSettingQuoteRecord: Record? = null) {
        val foreground = Intent(this, LocationService::class.java)
        foreground.putExtra(LocationService.REQUEST_CODE, LocationService.START_REQUEST)
        foreground.putExtra(LocationService.CONTINUATION_RECORD_ID_KEY, recordId)
        lineSettingQuoteRecord?.let { foreground.putExtra(LocationService.LINE_SETTING_QUOTE_RECORD_KEY, it) }
        startForegroundService(foreground)
        // The map manager gets the recording state and reloads records once it exists.
        CoroutineScope(Dispatchers.Main).launch {
            toggleRecordMode(true)
            if (::_myMapManager.isInitialized) {
                _myMapManager.updateRecording(_recording, recordId)
                _myMapManager.reloadRecordSource()
            }
        }
    }

    /**
     * A chosen line style goes through the dialog, which then calls onLineChange. Otherwise
     * recording starts at once with the default style.
     */
    override fun onClickStartNew() {
        if (PreferenceHelper.voyageRecordChooseColor) {
            _lineSelectDialogFragment = LineSelectDialogFragment.newInstance()
            _lineSelectDialogFragment?.show(supportFragmentManager, LineSelectDialogFragment::class.simpleName)
        } else {
            val foreground = Intent(this, LocationService::class.java)
            foreground.putExtra(LocationService.REQUEST_CODE, LocationService.START_REQUEST)
            startForegroundService(foreground)
            toggleRecordMode(true)
        }
    }

    /**
     * The map database is reset on Main, then the map style is set again.
     */
    override fun resetMapDatabase() {
        GlobalScope.launch(Dispatchers.Main) {
            MapUtil.resetMapboxDatabase(this@MainActivity)
            _myMapManager.setMapStyle()
        }
    }

    override fun deleteDownloadedMap() {
        GlobalScope.launch {
            // The stop request uses startService. The delete request that follows uses
            // startForegroundService.
            startService(Intent(this@MainActivity, MapDownloadService::class.java).apply {
                putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DOWNLOAD_STOP_REQUEST)
            })
            // DOWNLOAD_STOP_REQUEST is sent first, and DELETE_REQUEST follows 500 ms later. The
            // sleep blocks a background worker thread, not the UI thread.
            Thread.sleep(500)
            startForegroundService(Intent(this@MainActivity, MapDownloadService::class.java).apply {
                putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DELETE_REQUEST)
            })
        }
    }

    override fun onStyleSetted() {}

    override fun cacheClear() {
        GlobalScope.launch(Dispatchers.Main) { MapUtil.cacheClearMapbox(this@MainActivity) }
    }

    /**
     * Returns null for any exception. That includes the lateinit error before the map manager
     * exists, since UninitializedPropertyAccessException is an Exception.
     */
    fun currentLocation(): Location? {
        return try {
            _myMapManager.mapboxMap.locationComponent.lastKnownLocation
        } catch (_: Exception) {
            null
        }
    }

    /**
     * null until the map manager exists. After that, the camera target.
     */
    fun mapCenterLatLng(): LatLng? {
        return if (::_myMapManager.isInitialized) {
            _myMapManager.mapboxMap.cameraPosition.target
        } else {
            null
        }
    }

    /**
     * After a backup is restored, the map is refreshed, once the manager exists.
     */
    override fun backupItemRestored() {
        if (::_myMapManager.isInitialized) {
            _myMapManager.refresh()
        }
    }

    // 記録モードの準備
    fun startRecord() {
        // 前回の記録を取得し、続きから記録できる場合はする
        if (!PermissionsManager.areLocationPermissionsGranted(this@MainActivity)) {
            // Without location permission, only a short toast is shown, and nothing is recorded.
            Toast.makeText(this@MainActivity, "位置が取得できません", Toast.LENGTH_SHORT).show()
        } else {
            // The last record is read off the main thread. If one exists, the continue dialog is
            // shown. Otherwise the new-record dialog is shown.
            GlobalScope.launch {
                val recordDao = MyDatabase.db.recordDao()
                val lastRecord = recordDao.findLast()
                if (lastRecord != null) {
                    // 前回の記録
                    withContext(Dispatchers.Main) {
                        showRecordFromContinuationDialog(this@MainActivity)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showStartRecordDialog(this@MainActivity)
                    }
                }
            }
        }
    }

    override fun reloadFinished(result: Boolean, message: String?) {}

    override fun onClickCancel() {}
    /**
     * The Record built here carries only the line style. It is passed to LocationService as the
     * style template, not saved as a record here.
     */
    override fun onLineChange(lineType: LineType, color: MyColor, alpha: Int, lineWidth: Float, recordId: Int?) {
        val settingRecord = Record(
            color = color,
            colorAlpha = alpha,
            lineWidth = lineWidth,
            lineType = lineType
        )
        // With no recordId, LocationService starts a new recording (START_REQUEST) using these
        // line settings. With a recordId, the same settings are used to continue that record.
        if (recordId == null) {
            // 続きではないので、新規記録を設定
            startForegroundService(Intent(this@MainActivity, LocationService::class.java).apply {
                // With no recordId this starts a fresh recording using the chosen style.
                putExtra(LocationService.REQUEST_CODE, LocationService.START_REQUEST)
                putExtra(LocationService.LINE_SETTING_QUOTE_RECORD_KEY, settingRecord)
            })
            toggleRecordMode(true)
        } else {
            recordFromContinuation(recordId, lineSettingQuoteRecord = settingRecord)
        }
    }

    /**
     * Registered in onResume with _intentFilter, so it handles only the location status and
     * billing actions. Without a handler argument, onReceive runs on the main thread.
     */
    inner class MainBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            Log.d(MainActivity::class.simpleName, "receive: " + intent.action)

            when (intent.action) {
                LocationService.NOTIFY_CURRENT_STATUS_ACTION -> {
                    // A broadcast without a status is ignored.
                    val status = intent.getParcelableExtra<LocationServiceStatus>(LocationService.CURRENT_STATUS_KEY) ?: return
                    // Stores the id and updates both the menu and the map under one lock, so a
                    // status is applied as one step.
                    _lock.withLock {
                        _recordingId = status.recordId
                        toggleRecordMode(status.recording)
                        updateRecording(status.recording, status.recordId)
                    }
                    Log.d(MainActivity::class.simpleName, "recording: $_recording")
                }

                // Billing broadcasts also refresh the corporate login status. In NPS, the login
                // watch timer starts for a logged-in user and stops otherwise.
                Billing.BILLING_ACTION -> {
                    _broadcastReceiverBillingActionLock.withLock {
                        if (MyEnvironment.isNps()) {
                            setDebugCorporateLoginStatus()
                            corporateLoginStatusWatchTimerTrigger(CorporateUtil.loggedIn().loggedIn)
                        }

                        val billed: Boolean = intent.getBooleanExtra("billing_status", false)
                        // A status equal to the last one is ignored. The first broadcast is always
                        // processed because _lastBilled starts as null.
                        if (_lastBilled != null && _lastBilled == billed) return

                        Log.d(MainActivity::class.simpleName, "billed = " + if (billed) "true" else "false")
                        // Stored before the refresh, so setAisSchedule called later sees the new
                        // value.
                        _lastBilled = billed

                        // refreshAfterBilling runs on the main thread because this receiver does not.
                        CoroutineScope(Dispatchers.Main).launch { refreshAfterBilling(this@MainActivity, billed) }
                    }
                }
            }
        }
    }
}
