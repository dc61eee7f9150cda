/*
 * Shows a dialog with the time left in corporate offline mode, and closes it once billing reports
 * that offline mode has ended. The login status comes from the fragment arguments, or from
 * CorporateUtil if there are none, and setView turns it into the message text. While the fragment
 * is resumed, a broadcast receiver listens for the billing action and a repeating timer refreshes
 * the text. onPause unregisters the receiver and stops the timer, so neither runs while the dialog
 * is hidden. The countdown also stops by itself once the remaining value reaches zero.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ViewGroup
import java.util.Timer
import java.util.TimerTask
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.FragmentCorporateOfflineModeNoticeDialogBinding
import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.util.CorporateUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CorporateOfflineModeNoticeDialogFragment() : DialogFragment() {

    /**
     * Assigned in onCreateDialog before onResume reads it, and reassigned by the receiver after
     * each billing broadcast.
     */
    public lateinit var _loginStatus: LoginStatus
    private lateinit var binding: FragmentCorporateOfflineModeNoticeDialogBinding
    /**
     * Non-null only while a countdown is scheduled, which lets offlineSecondWatchTimerTrigger tell
     * whether one is already running.
     */
    private var _offlineSecondWatchTimer: Timer? = null
    private val _broadcastReceiver = MyBroadcastReceiver()
    /**
     * Filled in onCreateDialog and used each time onResume registers the receiver.
     */
    private var _intentFilter: IntentFilter = IntentFilter()


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity as Context
        val dialog = Dialog(context, R.style.CustomDialog)
        binding = FragmentCorporateOfflineModeNoticeDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.dialogHeader.toolbar.title =
            getString(R.string.corporate_login_dialog_title)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )

        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener { dialog.dismiss() }

        // Arguments win, so a status passed through newInstance survives recreation; without one,
        // the current status is read again.
        _loginStatus = arguments?.getParcelable<LoginStatus>(BUNDLE_KEY_LOGINSTATUS) ?: CorporateUtil.loggedIn()
        setView(_loginStatus)


        binding.closeButton.setOnClickListener { dialog.dismiss() }

        // Taps outside don't close the dialog; only the toolbar back icon and the close button
        // dismiss it here.
        dialog.setCanceledOnTouchOutside(false)

        // ブロードキャスト受信時のフィルタ条件の設定
        _intentFilter.addAction(Billing.BILLING_ACTION)

        return dialog
    }

    override fun onResume() {
        super.onResume()
        // レシーバ登録
        context?.let { ContextCompat.registerReceiver(it, _broadcastReceiver, _intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED) }
        // 残り時間のカウントダウンは表示中だけ動かす
        offlineSecondWatchTimerTrigger(true, _loginStatus)
    }

    override fun onPause() {
        super.onPause()
        // レシーバ解除
        context?.unregisterReceiver(_broadcastReceiver)
        offlineSecondWatchTimerTrigger(false)
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                Billing.BILLING_ACTION -> {
                    // Re-reads the status on the main thread and dismisses only when offline mode
                    // is off; while still offline the dialog stays open and the timer keeps
                    // updating it.
                    CoroutineScope(Dispatchers.Main).launch {
                        _loginStatus = CorporateUtil.loggedIn()
                        if (_loginStatus.offlineMode == false) {
                            dialog?.dismiss()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * An offline status with a remaining value of 90 shows the notice message formatted with
     * remainingStr(90), a value of 0 or below shows the out-of-time message, and a non-offline
     * status clears the text. With no remaining value passed in, CorporateUtil.remaining() is read
     * instead.
     */
    fun setView(loginStatus: LoginStatus, remaining: Long? = null) {
        binding.labelTextView.text = if (loginStatus.offlineMode) {
            val remain = remaining ?: CorporateUtil.remaining()
            if (0 < remain) {
                getActivity()?.getString(R.string.corporate_offline_mode_notice_dialog_message, CorporateUtil.remainingStr(remain)) ?: ""
            } else {
                getActivity()?.getString(R.string.corporate_offline_mode_notice_out_dialog_message) ?: ""
            }
        } else {""}

    }

    /**
     * Passing false cancels, purges and forgets the current timer. Passing true starts a timer,
     * with no delay and a 500 ms period, only if none exists and the status is offline.
     */
    private fun offlineSecondWatchTimerTrigger(trigger: Boolean = true, loginStatus: LoginStatus? = null) {
        if (!trigger) {
            _offlineSecondWatchTimer?.run {
                cancel()
                _offlineSecondWatchTimer?.purge()
                _offlineSecondWatchTimer = null
            }
            return
        }
        // onResume can run many times, and this check keeps a second timer from being scheduled on
        // top of the first.
        if (_offlineSecondWatchTimer != null) return

        val loginStatus = loginStatus ?: CorporateUtil.loggedIn()
        if (loginStatus.offlineMode) {
            _offlineSecondWatchTimer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        try {
                            // TimerTask.run executes on the Timer's own thread, so the view update
                            // is launched on the main dispatcher.
                            CoroutineScope(Dispatchers.Main).launch {
                                val loginStatusPre = CorporateUtil.loggedIn()
                                val remain = CorporateUtil.remaining()
                                // 残り時間をViewにセット
                                setView(loginStatusPre, remain)
                                // setView has already shown the out-of-time message for this
                                // value, so stopping here leaves that text on screen.
                                if (remain <= 0L) {
                                    // 残り0秒になったら終了
                                    offlineSecondWatchTimerTrigger(false)
                                }
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                }, 0, 500)
            }
        }
    }

    companion object {
        const val BUNDLE_KEY_LOGINSTATUS = "BUNDLE_KEY_LOGINSTATUS"

        /**
         * Stores the status in the arguments Bundle, so onCreateDialog can read it again after the
         * fragment is recreated.
         */
        public fun newInstance (
            loginStatus: LoginStatus
        ): CorporateOfflineModeNoticeDialogFragment {
            return CorporateOfflineModeNoticeDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_KEY_LOGINSTATUS, loginStatus)
                }
            }
        }
    }
}
