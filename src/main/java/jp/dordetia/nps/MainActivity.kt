package jp.dordetia.nps

import android.app.AlertDialog
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivityMainBinding
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.fragment.SpotSearchFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.CorporateUtil
import jp.dordetia.nps.util.Util
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    private var binding: ActivityMainBinding? = null

    // コンテンツレイアウト
    private lateinit var contentMainBinding: ContentMainBinding

    // ブロードキャストレシーバー
    private val _broadcastReceiver = MainBroadcastReceiver()

    // Intentフィルター
    private var _intentFilter = IntentFilter()

    // 航海計画フラグ
    private var _planMode = false

    // メニュー
    private var _menu: Menu? = null

    // 記録中か否か
    private var _recording = false

    // 記録中記録ID
    private var _recordingId: Int? = null

    // ネットワーク状態
    private var _networkConnected: Boolean? = null

    // 法人ログイン状態
    private var _lastLoginStatus: LoginStatus? = null

    // 前回のAIS表示設定
    private var _lastDisplayAis: Boolean? = null

    // 前回の課金状態
    private var _lastBilled: Boolean? = null

    // 法人ログインエラーダイアログ
    private var _corporateLoginErrorAlertDialog: AlertDialog? = null

    // パーミッションリクエストコード
    companion object {
        /**
         * Permission request codes are delivered to onRequestPermissionsResult, separately from
         * the activity request codes below, so both sets may start at 1.
         */
        const val PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 1  // READ_PHONE_STATE
        const val PERMISSION_REQUEST_CODE_ACCESS_BACKGROUND_LOCATION_FROM_START_RECORD =
            2  // ACCESS_BACKGROUND_LOCATION
        const val PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS = 3  // POST_NOTIFICATIONS

        // リクエストコード
        private const val REQUEST_CODE_MY_SPOT = 1
        private const val REQUEST_CODE_SETTING = 2
        private const val REQUEST_CODE_PLAN = 3
        private const val REQUEST_CODE_RECORD = 4
        private const val REQUEST_CODE_MARINTIK = 5

        /**
         * Animation length in milliseconds.
         */
        private const val ANIMATION_DURATION = 200L

        // 法人自動ログイン間隔（debug: 10分, release: 1時間）
        private val CORPORATE_AUTOLOGIN_INTERVAL: Long =
            if (BuildConfig.BUILD_TYPE == "debug") 10 * 60 * 1000L else 60 * 60 * 1000L
    }

    private var _layoutWidth = 0
    private var _layoutHeight = 0
    private var _pointSearchLayoutStatus = 0
    private lateinit var _myMapManager: MyMapManager
    private lateinit var _spotSearchFragment: SpotSearchFragment
    private lateinit var _layerTimeControlFragment: LayerTimeControlFragment
    private var _lineSelectDialogFragment: LineSelectDialogFragment? = null
    lateinit private var searchLayout: ViewGroup
    private var _navigationSpeed: Float = 0.0F

    // 地点問い合わせモード
    private var _pointInquiryMode = false

    private val _networkCallback = NetworkCallback()

    // 最終AISサービス時刻
    private var _lastAisServiceTime: Date? = null

    // 法人自動ログインタイマー
    private var _corporateAutoLoginTimer: Timer? = null

    // ロック
    private val _lock = ReentrantLock()

    // ネットワーク状態監視タイマー
    private var _networkStateWatchTimer: Timer? = null
    private val _networkStateLock = ReentrantLock()

    // 法人ログイン状態監視タイマー
    private var _corporateLoginStatusWatchTimer: Timer? = null

    // 法人オフラインモードアウトダイアログ表示済みフラグ
    private var _corporateOfflineModeOutDialogShowed: Boolean = false

    // 法人プレミアムロックダイアログ表示済みフラグ
    private var _corporatePremiumLockDialogShowed: Boolean = false
    private val _autoLoginTimerLock = ReentrantLock()

    // デバッグメッセッージ
    private val _debugMessage = mutableListOf<Pair<LocalDateTime, String>>()
    private val _debugLock = ReentrantLock()

    // ハンドラ
    private val _handler = Handler(Looper.getMainLooper())

    // AISのランナブル実行中か否か
    private var _aisRunnableIsRunning = false

    // ブロードキャストレシーバのLock
    private val _broadcastReceiverBillingActionLock = ReentrantLock()

    // AIS実行ランナブル
    private var _aisRunnable = object : Runnable {
        override fun run() {
            Log.d(MainActivity::class.simpleName, "run")
            _aisRunnableIsRunning = true
            // The map manager is lateinit, and touching it before it is set would throw. Retry in
            // one second instead.
            if (!this@MainActivity::_myMapManager.isInitialized) {
                nextWatch()
                addDebugMessage("ais mapbox not initialized")
                return
            }

            // This branch is taken only when AIS is off and the last applied setting was not
            // already off, so the view is hidden and the layer toggled once per switch to off.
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
            Billing.checkSubscribed()
            if (!Util.isConnected(this@MainActivity)) {
                CoroutineScope(Dispatchers.Main).launch {
                    runAisWhenDisconnected(this@MainActivity)
                }
                // While offline, the next attempt follows the configured AIS interval rather than
                // the one-second retry.
                nextWatch(true)
                return
            }

            CoroutineScope(Dispatchers.Default).launch {
                runAisWhenConnected(this@MainActivity)
            }
        }
    }

    /**
     * ネットワークコールバック
     */
    inner class NetworkCallback : ConnectivityManager.NetworkCallback() {
        // ネットワークが使用可能になった場合呼ばれる
        override fun onAvailable(network: Network) {
            // Network callbacks arrive off the main thread, so updateNetworkState must not touch
            // views directly.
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
    private fun nextWatch(calcNextTime: Boolean = false) {
        // The default of one second is the quick retry used when the runnable could not do its
        // work yet.
        var nextMs = 1 * 1000L
        if (calcNextTime) {
            nextMs = Util.nextAisIntervalMs(
                _lastAisServiceTime,
                PreferenceHelper.aisUpdateInterval
            )
        }
        Log.d(MainActivity::class.simpleName, "next ms: $nextMs")
        // The handler is bound to the main looper, so the runnable always runs on the UI thread.
        _handler.postDelayed(_aisRunnable, nextMs)
    }

    /**
     * デバッグメッセッージを追加
     * @param[msg] メッセージ
     */
    fun addDebugMessage(msg: String) {
        // Debug messages are recorded only in debug builds. In other builds this returns at once.
        if (BuildConfig.BUILD_TYPE != "debug") {
            return
        }

        _debugLock.withLock {
            _debugMessage.add(Pair(LocalDateTime.now(), msg))
            // Only the newest 15 messages are kept, and the oldest entries are dropped first.
            while (_debugMessage.count() > 15) {
                _debugMessage.removeAt(0)
            }

            val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
            // The text is built under the lock so that the UI receives a consistent snapshot. The
            // view update is posted to Main because callers include Timer threads.
            val debugMessage = _debugMessage.joinToString("\n") {
                "${it.first.format(timeFormat)} ${it.second}"
            }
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
        Log.d(
            MainActivity::class.simpleName,
            "update recording: " + (if (recording) "true" else "false") + " " + (recordId
                ?: "none")
        )
        // Until the map manager is set, this retries every second with no limit. The arguments are
        // kept for the retry.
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
    private fun toggleLayerWaitMapInitialize() {
        // This retries every second until the map manager exists, with no upper limit.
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
    private fun corporateAutoLoginTimerTrigger(start: Boolean = true, force: Boolean = false) {
        // The lock serializes start, stop and restart, so concurrent callers cannot each create a
        // Timer. With start = false the timer is only stopped. With force = true any running timer
        // is replaced by one that fires immediately.
        _autoLoginTimerLock.withLock {
            if (!start || force) {
                addDebugMessage("Auto login Timer stop")
                if (_corporateAutoLoginTimer != null) {
                    _corporateAutoLoginTimer!!.cancel()
                    _corporateAutoLoginTimer!!.purge()
                    _corporateAutoLoginTimer = null
                }
                if (!start) {
                    return
                }
            }
            // A timer is already running, so a plain start does nothing. This keeps repeated start
            // calls from scheduling duplicate logins.
            if (_corporateAutoLoginTimer != null) {
                return
            }
            // A cancelled java.util.Timer cannot be scheduled again, so every start needs a fresh
            // instance.
            _corporateAutoLoginTimer = Timer()

            // 開始
            val delay = if (force) 0L else CorporateUtil.corporateAutoLoginDelay(
                CORPORATE_AUTOLOGIN_INTERVAL
            )
            addDebugMessage("Auto login Timer start force delay: " + (delay / 1000) + "sec")
            // scheduleAtFixedRate keeps the original cadence: after a delay of D ms, runs happen
            // at D, D + interval, D + 2 × interval, and so on, even if one run is late.
            _corporateAutoLoginTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // An exception escaping a TimerTask ends the Timer's thread and cancels every
                    // later run. Catching Throwable keeps the auto-login cadence alive.
                    try {
                        val loginStatus = CorporateUtil.loggedIn()
                        // Auto-login only refreshes an existing session. A user who is not logged
                        // in is never logged in by this timer.
                        if (loginStatus.loggedIn) {
                            addDebugMessage("Auto login")
                            PreferenceHelper.CorporateLogin.setLastAutoLoginTime()
                            CorporateUtil.login(
                                this@MainActivity, autoLoginCallback(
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

}
