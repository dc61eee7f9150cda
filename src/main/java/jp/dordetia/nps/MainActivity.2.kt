package jp.dordetia.nps

import android.content.Intent
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.dto.corporate.CorporateData
import jp.dordetia.nps.dto.corporate.InactiveReason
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
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.CorporateUtil
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener
{
    lateinit var _myMapManager : MyMapManager
    // null means the network state is not known yet; only updateNetworkState sets it.
    private var _networkConnected : Boolean? = null
    private val _networkStateLock = ReentrantLock()
    private var _lastLoginStatus : LoginStatus? = null
    private var _corporatePremiumLockDialogShowed : Boolean = false
    private var _corporateOfflineModeOutDialogShowed : Boolean = false

    private var _corporateLoginStatusWatchTimer : Timer? = null
    private var _networkStateWatchTimer : Timer? = null

    /**
     * 法人ログイン状態ウォッチタイマー
     */
    private fun corporateLoginStatusWatchTimerTrigger(start: Boolean)
    {
        // A cancelled java.util.Timer cannot be scheduled again, so it is dropped and the next
        // start creates a new one.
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
            // Start while already running does nothing, so repeated calls never stack timers.
            return
        }
        else
        {
            _corporateLoginStatusWatchTimer = Timer()
            // First tick at once, then every 5000 ms; at fixed rate a delayed tick is followed by
            // catch-up runs.
            _corporateLoginStatusWatchTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // An exception escaping a TimerTask ends the Timer thread and stops all later
                    // ticks, so each tick swallows its own failures.
                    runCatching {
                        val loginStatus = CorporateUtil.loggedIn()
                        // Acts only when the status differs from the previous tick, so dialogs and
                        // the subscription check run once per change; the first tick always acts
                        // because the last status starts as null.
                        if (_lastLoginStatus == null || loginStatus != _lastLoginStatus) {
                            addDebugMessage("corporate login status changed")
                            _lastLoginStatus = loginStatus
                            // Each flag lets its dialog show once per inactive stretch; the flags
                            // are cleared only when the status becomes active again.
                            if (loginStatus.loggedIn && !loginStatus.active) {
                                // ログイン状態だが無効のステータス
                                if (loginStatus.inactiveReason == InactiveReason.LOGIN_EXPIRED &&
                                    _corporatePremiumLockDialogShowed == false
                                ) {
                                    // ログイン有効期限切れ
                                    _corporatePremiumLockDialogShowed = true
                                    // The timer runs on a background thread, so the dialog is
                                    // shown from the main dispatcher.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        showCorporateLoginExpiredDialog(this@MainActivity)
                                    }
                                } else if (loginStatus.inactiveReason == InactiveReason.OFFLINE_MODE_EXPIRED &&
                                    _corporateOfflineModeOutDialogShowed == false
                                ) {
                                    // オフライン連続期限切れ
                                    _corporateOfflineModeOutDialogShowed = true
                                    CoroutineScope(Dispatchers.Main).launch {
                                        showCorporateOfflineModeExpiredDialog(
                                            this@MainActivity,
                                            loginStatus
                                        )
                                    }
                                }
                            } else if (loginStatus.active) {
                                // アクティブであれば各種ダイアログ表示フラグを解除
                                if (_corporatePremiumLockDialogShowed ||
                                    _corporateOfflineModeOutDialogShowed
                                ) {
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
        firstProc: () -> Unit = {}
    )
    {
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
            var first = true
            _networkStateWatchTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runCatching {
                        _networkStateLock.withLock {
                            // Until updateNetworkState has stored a value the state is unknown, so
                            // no offline switch is made and firstProc is not run yet.
                            if(_networkConnected == null) return@withLock
                            // This return also comes before the firstProc step, so firstProc waits
                            // until a tick gets past this check.
                            if(CorporateData.corporateLastAutoLoginFailure == true)
                            {
                                // 最後の自動ログインが失敗している場合はオフラインモード処理をスキップ
                                addDebugMessage("Corporate OfflineMode switch skip")
                                return@withLock
                            }
                            if(CorporateUtil.loggedIn().loggedIn == true)
                            {
                                if(_networkConnected == true)
                                {
                                    // 法人ユーザーでオンライン時の場合はオフラインモード中なら解除
                                    if(PreferenceHelper.CorporateLogin.isOfflineMode == true)
                                    {
                                        // オフラインモード中であれば解除
                                        PreferenceHelper.CorporateLogin.unsetOfflineMode()
                                        // The offline mode change can alter subscription state, so
                                        // it is checked again after each switch.
                                        Billing.checkSubscribed()
                                        addDebugMessage("Corporate OfflineMode end")
                                    }
                                }
                                else
                                {
                                    // 法人ユーザーでオフライン時の場合はオフラインモード開始
                                    if(PreferenceHelper.CorporateLogin.isOfflineMode == false)
                                    {
                                        PreferenceHelper.CorporateLogin.setOfflineMode()
                                        Billing.checkSubscribed()
                                        addDebugMessage("Corporate OfflineMode start")
                                        CoroutineScope(Dispatchers.Main).launch {
                                            showCorporateOfflineModeStart(this@MainActivity)
                                        }
                                    }
                                }
                            }
                            // firstProc runs once, on the timer thread and while holding the lock,
                            // after the first tick that saw a known network state.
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

    private fun updateNetworkState(connected: Boolean)
    {
        setDebugNetworkState(connected)
        // Uses the same lock as the watch timer, so a tick never sees the new connection value
        // before setAisSchedule has run.
        _networkStateLock.withLock {
            _networkConnected = connected
            setAisSchedule(true)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Activityが破棄されず再度起動された場合はマップを更新
        if (this::_myMapManager.isInitialized) {
            _myMapManager.refresh()
        }
    }

}
