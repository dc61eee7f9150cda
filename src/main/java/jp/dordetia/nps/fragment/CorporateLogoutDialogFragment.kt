/*
 * Shows the user's corporate login state and lets them log out or query their user info through
 * CorporateUtil. The state is one of three: online, offline with time remaining, or offline with
 * no time left. onCreateDialog picks a listener, fills the view and wires the buttons. Each button
 * checks the login state on Dispatchers.Default, then returns to Main to call the listener and
 * dismiss. While the fragment is resumed, a Billing.BILLING_ACTION receiver closes the dialog once
 * the user is logged out, and in offline mode a timer refreshes the countdown.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import java.util.Timer
import java.util.TimerTask

import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.FragmentCorporateLogoutDialogBinding
import jp.dordetia.nps.dto.corporate.APIError
import jp.dordetia.nps.dto.corporate.CorporateData
import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.CorporateUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CorporateLogoutDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateDialog; setView and the timer ticks read it, so they must not run before
     * the dialog is created.
     */
    private lateinit var binding: FragmentCorporateLogoutDialogBinding

    companion object {

        fun newInstance(): CorporateLogoutDialogFragment {
            return CorporateLogoutDialogFragment()
        }
    }

    //リスナー
    interface CorporateLogoutDialogFragmentListener {
        /**
         * Both buttons call this on Main before dismissing, and the user-info button passes its
         * login result here too.
         */
        fun corporateLogoutCallback(success: Boolean, error: APIError?)
    }

    /**
     * Closes the dialog on a billing broadcast only if the login state, checked again on Main,
     * shows the user is logged out; otherwise the dialog stays open.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            if (intent.action == Billing.BILLING_ACTION) {
                CoroutineScope(Dispatchers.Main).launch {
                    if (!CorporateUtil.loggedIn().loggedIn) {
                        dialog?.dismiss()
                    }
                }
            }
        }
    }
    private val broadcastReceiver = MyBroadcastReceiver()
    /**
     * Gets its billing action near the end of onCreateDialog, so the early return for a logged-out
     * user leaves it empty and the receiver registered in onResume then matches nothing.
     */
    private var intentFilter = IntentFilter()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A parent fragment that implements the listener wins over the activity; if neither
        // implements it, results are only shown through the toast or alert and the dismiss.
        val listener = if (parentFragment is CorporateLogoutDialogFragmentListener) {
            parentFragment as CorporateLogoutDialogFragmentListener
        } else if (activity is CorporateLogoutDialogFragmentListener) {
            activity as CorporateLogoutDialogFragmentListener
        } else  {
            null
        }
        val dialog = Dialog(requireActivity(), R.style.CustomDialog)

        binding = FragmentCorporateLogoutDialogBinding.inflate(layoutInflater)

        dialog.setContentView(binding.root)

        binding.dialogHeader.toolbar.setTitle(getString(R.string.corporate_login_dialog_title))
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener {
            dialog.dismiss()
        }
        // onCreateDialog must still return a Dialog, so a logged-out user gets one that dismisses
        // itself as soon as it is shown, with no buttons wired.
        val loginStatus = CorporateUtil.loggedIn()
        if (!loginStatus.loggedIn) {
            dialog.setOnShowListener { it.dismiss() }
            return dialog
        }
        setView(loginStatus)

        binding.cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        binding.logoutButton.setOnClickListener {
            // The login state is checked again at click time because a billing broadcast or the
            // offline timeout may have changed it since the dialog opened; if the user is already
            // logged out, the listener simply gets success with no error.
            CoroutineScope(Dispatchers.Default).launch {
                if (CorporateUtil.loggedIn().loggedIn) {
                    CorporateUtil.logout { success, error -> CoroutineScope(Dispatchers.Main).launch {
                        error?.let {
                            // Errors with code -1000 get no toast but still reach the listener;
                            // any other error shows as message plus code, e.g. message "X" with
                            // code 5 gives "X(code:5)".
                            if (it.code != -1000) {
                                // The logout's own billing broadcast may close the dialog and
                                // detach this fragment before this runs, so the toast takes the
                                // dialog's context, not requireActivity, and still shows.
                                try {
                                    Toast.makeText(
                                        dialog.context,
                                        it.message + "(code:" + it.code + ")",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // Runs whether the logout succeeded or failed, after any toast, and the
                        // dialog then closes either way.
                        listener?.corporateLogoutCallback(success, error)
                        dialog.dismiss()
                    } }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        listener?.corporateLogoutCallback(true, null)
                        dialog.dismiss()
                    }
                }
            }
        }
        binding.queryUserInfoButton.setOnClickListener {
            CoroutineScope(Dispatchers.Default).launch {
                if (CorporateUtil.loggedIn().loggedIn) {
                    // On failure, a null error is shown as a fixed message and other errors as
                    // message plus code. Code -1000 is again not shown. The result is then posted
                    // to the listener in a separate Main coroutine, launched after the alert's
                    // coroutine.
                    CorporateUtil.login(requireActivity()) { success, _, error ->
                        if (!success) {
                            CoroutineScope(Dispatchers.Main).launch {
                                if (error?.code != -1000) {
                                    val errorMessage =
                                        if (error == null) {
                                            "ログインエラー"
                                        } else {
                                            "${error.message}(code:${error.code})"
                                        }
                                    AlertDialog.Builder(
                                        requireContext()
                                    )
                                        .setTitle(R.string.corporate_login_dialog_title)
                                        .setMessage(errorMessage)
                                        .setPositiveButton(R.string.ok2, null)
                                        .show()
                                }
                            }
                        }
                        CoroutineScope(Dispatchers.Main).launch {
                            listener?.corporateLogoutCallback(success, error)
                            dialog.dismiss()
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        listener?.corporateLogoutCallback(true, null)
                        dialog.dismiss()
                    }
                }
            }
        }
        // Only the back arrow, the cancel button or a finished action closes the dialog; touches
        // outside it do not.
        dialog.setCanceledOnTouchOutside(false)
        intentFilter.addAction(Billing.BILLING_ACTION)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so broadcasts reach the dialog only while
        // it is in the foreground; RECEIVER_NOT_EXPORTED keeps other apps from sending them.
        context?.let { ContextCompat.registerReceiver(it, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED) }
        // The offline countdown runs only while the dialog is shown.
        offlineSecondWatchTimerTrigger()
    }

    override fun onPause() {
        super.onPause()
        context?.unregisterReceiver(broadcastReceiver)
        // Stops the countdown so the timer does not keep posting view updates while the dialog is
        // paused.
        offlineSecondWatchTimerTrigger(false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Non-null exactly while a countdown timer is scheduled; the start path checks it so resuming
     * twice does not create a second timer.
     */
    private var _offlineSecondWatchTimer: Timer? = null
    /**
     * In online mode the message names the stored user id and the user-info button is enabled. In
     * offline mode it shows either the remaining time or the expired message when remaining is
     * zero or less, and the button is enabled only when
     * CorporateData.corporateLastAutoLoginFailure is true. The remaining parameter lets the timer
     * pass a value it has just read.
     */
    internal fun setView(loginStatus: LoginStatus, remaining: Long? = null) {
        binding.labelTextView.text = if (loginStatus.offlineMode) {
            val tmpremaining = remaining ?: CorporateUtil.remaining()
            if (tmpremaining > 0) {
                getString(
                    R.string.corporate_logout_offline_mode_dialog_message,
                    PreferenceHelper.CorporateLogin.userId,
                    CorporateUtil.remainingStr(tmpremaining)
                )
            } else {
                getString(
                    R.string.corporate_logout_offline_mode_out_dialog_message,
                    PreferenceHelper.CorporateLogin.userId
                )
            }
        } else {
            getString(
                R.string.corporate_logout_dialog_message,
                PreferenceHelper.CorporateLogin.userId
            )
        }
        binding.queryUserInfoButton.isEnabled = if (loginStatus.offlineMode) {
            CorporateData.corporateLastAutoLoginFailure
        } else {
            true
        }
    }
    /**
     * Starting does nothing if a timer already exists or the user is not in offline mode;
     * otherwise it ticks every 500 ms with no first delay, so the view updates at once. Stopping
     * cancels and purges the timer.
     */
    private fun offlineSecondWatchTimerTrigger(start: Boolean = true, loginStatus: LoginStatus? = null) {
        if (start) {
            if (_offlineSecondWatchTimer != null) {
                return
            }
            val tmpLoginStatus = loginStatus ?: CorporateUtil.loggedIn()
            if (tmpLoginStatus.offlineMode) {
                _offlineSecondWatchTimer = Timer()
                _offlineSecondWatchTimer?.scheduleAtFixedRate(
                    object : TimerTask() {
                        override fun run() {
                            try {
                                // TimerTask runs on the Timer's own thread, so the view update is
                                // posted to Main.
                                CoroutineScope(Dispatchers.Main).launch {
                                    val loginStatus = CorporateUtil.loggedIn()
                                    val remaining = CorporateUtil.remaining()
                                    setView(loginStatus, remaining)
                                    // Once the offline time has run out the view shows the expired
                                    // message and there is nothing left to count, so the timer
                                    // stops itself.
                                    if (remaining <= 0) {
                                        offlineSecondWatchTimerTrigger(false)
                                    }
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    },
                    0,
                    500
                )
            }
        } else {
            _offlineSecondWatchTimer?.let {
                it.cancel()
                it.purge()
                // Clearing the field lets the next onResume start a fresh timer.
                _offlineSecondWatchTimer = null

            }
        }
    }
}
