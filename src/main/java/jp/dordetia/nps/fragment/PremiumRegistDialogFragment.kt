/*
 * Builds a full-screen subscription sign-up dialog, fills its texts once product details arrive,
 * and passes purchase results on to a hosting fragment or activity. Every show request goes
 * through showNow, which refuses while a dialog with the same tag is visible or within one second
 * of the last dismissal. onDismiss records that dismissal time in a companion field shared by all
 * instances. onCreateDialog wires the buttons and posts a runnable that asks Billing for product
 * details, reposting itself every second until they arrive. Billing delivers updates only between
 * onStart and onStop, and the dialog closes itself after a purchase update, a successful corporate
 * login or any logout callback.
 */
package jp.dordetia.nps.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import java.util.Calendar
import java.util.Date

import jp.dordetia.nps.GlobalVars
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.dto.corporate.APIError
import jp.dordetia.nps.dto.corporate.InactiveReason
import jp.dordetia.nps.util.CorporateUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PremiumRegistDialogFragment : DialogFragment(), Billing.BillingListener, CorporateLoginDialogFragment.CorporateLoginDialogFragmentListener, CorporateLogoutDialogFragment.CorporateLogoutDialogFragmentListener {
    /**
     * Bound to the main looper, so the first fetch and every one-second retry of _runnable start
     * on the main thread.
     */
    val _handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreateDialog before its first post; the runnable reads this property to repost
     * itself.
     */
    lateinit var _runnable: Runnable

    private val TAG: String = PremiumRegistDialogFragment::class.simpleName ?: "PremiumRegistDialogFragment"

    /**
     * Implemented by the parent fragment or activity to receive purchase results; listener()
     * prefers the parent fragment.
     */
    interface PremiumRegistDialogFragmentListener {
        fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
    }

    //複数のダイアログの同時表示を防ぐための対策
    //shows、showNowを表示前で条件できるようにオーバーライドして対応しています。

    override fun show(manager: FragmentManager, tag: String?) {
        // Both show entry points end here, so each passes the same duplicate and timing checks.
        this.showNow(manager, tag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        synchronized(this) {
            // A null tag falls back to TAG, the same tag the add transaction below uses.
            if (!canShowDialog(manager, tag ?: TAG)) {
                return
            }

            // Example: if the last close was at t=10.5s and this runs at t=11.2s, now minus one
            // second is t=10.2s, which is earlier than the close time, so the show is skipped.
            if (_lastCloseDate != null && Calendar.getInstance().apply { add(Calendar.SECOND, -1) }.time.time < _lastCloseDate!!.time) {
                return
            }
        }

        val showTransaction = manager.beginTransaction()
        showTransaction.add(this, tag ?: TAG)
        // commitAllowingStateLoss lets the add go through even after the host has saved its state,
        // where commit would throw.
        showTransaction.commitAllowingStateLoss()
    }

    //ダイアログが表示されているか判断します。
    private fun canShowDialog(manager: FragmentManager, tag: String): Boolean {
        // Only a DialogFragment found under this tag whose dialog is currently showing blocks; any
        // other fragment, or a null or hidden dialog, allows showing.
        val dialogFragment = manager.findFragmentByTag(tag)
        if (dialogFragment is DialogFragment) {
            val dialog = dialogFragment.dialog
            if (dialog != null && dialog.isShowing) {
                return false
            }
        }

        return true
    }

    //ダイアログを閉じたときのタイミングを保存します
    override fun onDismiss(dialog: DialogInterface) {
        synchronized(this) {
            // Written under the same lock that showNow takes when it reads this time for its
            // one-second guard.
            _lastCloseDate = Date()
        }
        super.onDismiss(dialog)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        dialog.setContentView(R.layout.fragment_premium_regist_dialog)
        // MATCH_PARENT in both directions makes the dialog window fill the screen.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val serviceName = getString(R.string.app_name)

        _runnable = Runnable {
            // The UI work is dispatched to a Main coroutine, while the null check below runs
            // directly in the callback to schedule a retry.
            Billing.getProductDetails { productDetails ->
                CoroutineScope(Dispatchers.Main).launch {
                    if (productDetails == null) {
                        dialog.findViewById<Button>(R.id.registButton).visibility = View.GONE
                        dialog.findViewById<Button>(R.id.registButton2).visibility = View.GONE
                    }

                    // The fee comes from the environment, not from productDetails, so the texts
                    // are filled even when the details are null.
                    var fee = if (MyEnvironment.isNps()) {
                        "960円"
                    } else {
                        "500円"
                    }

                    var text = """
<html>
本アプリのご利用には、Google Play ストアで定期購入（有料：$fee/月）のご登録が必要です。<br/>
<br/>
初めてのご登録の場合、<font color="#ff0000">３０日間の無料試用期間</font>をご利用いただけます。<font color="#ff0000">無料期間が終了しますと月額自動更新に移行します。</font><br/>
<br/>
ご登録は、１か月ごとの自動更新制になります。解約のお手続きがあるまで自動で登録は更新されます。<br/>
<br/>
<font color="#ff0000">登録はGoogleアカウントで行います。<br/>
解約や機種変更を行う時に会員登録をしたGoogleアカウントが必要</font>になりますので、お忘れないようにご注意ください。<br/>
会員登録前に、ご自身が利用しているGoogleアカウントの確認をお願いします。<br/>
※Googleアカウントを複数登録している場合は、会員登録を行うアカウント以外を一旦端末からログアウトすることをおすすめします。<br/>
<br/>
下記の「新規会員登録」ボタンをタップすると定期購入の登録に進みますので、お手続きをお願いします。<br/>
<br/>
会員登録後は、<font color="#ff0000">操作説明内の「必ずお読みください」「定期購入の登録とGoogleアカウント」「解約について」に目を通してから</font>ご利用ください。
    </html>
""".trimIndent()

                    var firstRegistTextView = dialog.findViewById<TextView>(R.id.firstRegistTextView)
                    // COMPACT mode renders the font color and br tags in the HTML above.
                    firstRegistTextView.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)

                    // Plain text, not HTML; the app name from resources is inserted as
                    // serviceName.
                    var text2 = """【定期購入に関するご注意】
・購入後のお支払いは、Googleアカウントに請求されます。
・本アプリのご利用には、Google Play ストアで定期購入（有料：$fee/月）のご契約が必要です。
・定期購入は自動継続課金機能（Auto Renewable Subscription）を利用しております。
・初めてのご登録の場合、30日間の無料試用期間をご利用いただけます。無料期間が終了しますと月額自動更新に移行します。
・自動更新される際の課金は有効期間終了の24時間前から終了までの間に行われます。
・自動継続課金の解除及び設定は、「Google Playストア」＞ユーザーアイコンをタップ＞「お支払いと定期購入」＞「定期購入」から変更できます。
・有効期間終了の24時間以上前に上記の「定期購入」から当サービス「$serviceName」を選択して、「定期購入を解約」から解約を行うと自動更新を停止することができます。"""

                    var subText = dialog.findViewById<TextView>(R.id.subText)
                    subText.text = text2

                    var registButton2 = dialog.findViewById<Button>(R.id.registButton2)
                    registButton2.text = "新規会員登録\n(有料:$fee/月)"
                }

                // Each failed fetch schedules one more attempt, for example null results at 0s and
                // 1s lead to tries at 1s and 2s, until details are returned.
                if (productDetails == null) {
                    //取得できなかった場合は1秒後に再取得する
                    _handler.postDelayed(_runnable, 1000)
                }
            }
        }

        dialog.findViewById<Button>(R.id.registButton).setOnClickListener({
            // Posting defers the scroll until the ScrollView has laid out, so the label's top
            // offset is measured.
            dialog.findViewById<ScrollView>(R.id.scrollView).post {
                dialog.findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, dialog.findViewById<TextView>(R.id.firstRegistLabelTextView).top)
            }
        })

        // The corporate section exists only in the NPS environment. When a corporate login is
        // active, both registration buttons are disabled, so no subscription purchase can start
        // from here. This enabled state is set once, when the dialog is created.
        if (MyEnvironment.isNps()) {
            setCorporateMessage(dialog)
            dialog.findViewById<Button>(R.id.corporateButton).visibility = View.VISIBLE
            if (CorporateUtil.loggedIn().loggedIn) {
                dialog.findViewById<Button>(R.id.registButton).isEnabled = false
                dialog.findViewById<Button>(R.id.registButton2).isEnabled = false
            } else {
                dialog.findViewById<Button>(R.id.registButton).isEnabled = true
                dialog.findViewById<Button>(R.id.registButton2).isEnabled = true
            }

            // Opens the logout dialog when logged in and the login dialog otherwise, nesting it
            // under this fragment through childFragmentManager.
            dialog.findViewById<Button>(R.id.corporateButton).setOnClickListener({
                if (CorporateUtil.loggedIn().loggedIn) {
                    var fragment = CorporateLogoutDialogFragment()
                    fragment.show(childFragmentManager, CorporateLogoutDialogFragment::class.simpleName)
                } else {
                    var fragment = CorporateLoginDialogFragment()
                    fragment.show(childFragmentManager, CorporateLoginDialogFragment::class.simpleName)
                }
            })
        }

        dialog.findViewById<Button>(R.id.registButton2).setOnClickListener({
            // The outcome arrives through onPurchasesUpdated, but only while this fragment is
            // registered with Billing.
            Billing.startPurchase(requireActivity())
        })

        dialog.findViewById<Button>(R.id.recoveryButton).setOnClickListener({
            Toast.makeText(activity, "recovery clicked", Toast.LENGTH_SHORT).show()
        })

        // Once the global flag is set, the button stays hidden. Tapping it sets the flag and
        // dismisses, which also records the close time through onDismiss.
        dialog.findViewById<Button>(R.id.notShowButton).visibility = if (GlobalVars.notShowPremiumRegistDialog) View.GONE else View.VISIBLE
        dialog.findViewById<Button>(R.id.notShowButton).setOnClickListener({
            GlobalVars.notShowPremiumRegistDialog = true
            dialog.dismiss()
        })

        dialog.findViewById<Button>(R.id.ruleButton).setOnClickListener({
            // 利用規約
            val url = "https://info.service.example/app/rule.android"
            CommonWebViewDialogFragment.newInstance("利用規約", url).show(childFragmentManager, CommonWebViewDialogFragment::class.simpleName)
        })

        dialog.findViewById<Button>(R.id.privacyPolicyButton).setOnClickListener({
            // プライバシーポリシー
            val url = "https://info.service.example/app/privacy"
            CommonWebViewDialogFragment.newInstance("プライバシーポリシー", url).show(childFragmentManager, CommonWebViewDialogFragment::class.simpleName)
        })

        dialog.findViewById<Button>(R.id.closeButton).setOnClickListener({
            dialog.dismiss()
        })

        // A tap outside does not close the dialog; only its buttons or back do.
        dialog.setCanceledOnTouchOutside(false)


        // Posted rather than run inline, so the first fetch starts after onCreateDialog has
        // returned the dialog.
        _handler.post(_runnable)

        return dialog
    }

    /**
     * The message stays hidden unless a corporate login exists and is inactive.
     */
    private fun setCorporateMessage(dialog: Dialog) {
        var loginStatus = CorporateUtil.loggedIn()
        if (!loginStatus.loggedIn || loginStatus.active) {
            dialog.findViewById<TextView>(R.id.corporateMessage).visibility = View.GONE
            return
        }

        dialog.findViewById<TextView>(R.id.corporateMessage).visibility = View.VISIBLE
        // Inactive reasons other than the two listed give an empty string, so the view is visible
        // but blank.
        val text = when (loginStatus.inactiveReason) {
            InactiveReason.LOGIN_EXPIRED -> """
                <img src='caution'> 現在、法人ログインをご利用中ですが有効期限が過ぎております。<br/>
                <br/>
                お手数ですが法人アカウント契約者・管理者へお問い合わせください。<br/>
                <br/>
                契約情報を更新済みで端末の情報が更新されない場合はアプリを再起動いただくか、「ユーザ情報を問い合わせる」より有効期限を手動での取得をお願いします<br/>
                <br/>
                Androidサブスクリプションでの会員登録を開始されるには、ログアウトをお願い致します。
            """.trimIndent()

            InactiveReason.OFFLINE_MODE_EXPIRED -> """
                <img src='caution'> 現在、法人ログインをご利用中ですが、オフラインモードの制限時間を超えました。<br/>
                <br/>
                オンライン環境下でアプリが起動されるまで、プレミアム機能が制限されます。
            """.trimIndent()

            else -> ""
        }

        // Resolves only the caution source, with fixed 45x45 bounds; a null context yields a null
        // drawable, and any other source throws.
        val imageGetter = Html.ImageGetter { source ->
            if (source == "caution") {
                val drawable = context?.let { ContextCompat.getDrawable(it, R.drawable.caution_mark) }
                drawable?.setBounds(0, 0, 45, 45)

                drawable
            } else {
                throw IllegalArgumentException()
            }
        }

        dialog.findViewById<TextView>(R.id.corporateMessage).text = Html.fromHtml(text, imageGetter,null)
    }

    override fun onStart() {
        super.onStart()

        // Pairs with onStop, so purchase updates that arrive while the dialog is stopped reach
        // neither this fragment nor its host.
        Billing.addListener(this)
    }

    override fun onStop() {
        super.onStop()

        Billing.removeListener(this)
    }

    private fun listener(): PremiumRegistDialogFragmentListener? {
        var listener: PremiumRegistDialogFragmentListener? = null
        // The parent fragment is checked before the activity; if neither implements the interface,
        // the result is null and updates are dropped.
        if (this.parentFragment is PremiumRegistDialogFragmentListener) listener = this.parentFragment as PremiumRegistDialogFragmentListener else if (this.activity is PremiumRegistDialogFragmentListener) listener = this.activity as PremiumRegistDialogFragmentListener
        return listener
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        this.listener()?.onPurchasesUpdated(billingResult, purchases)

        // Dismisses after every purchase update, whatever the billing result code.
        dialog?.dismiss()
    }

    override fun purchased() {
    }

    //法人ログインの結果を受けてのコールバック
    override fun corporateLoginCallback(success: Boolean, userToken: String?, expiredAt: Int?, error: APIError?) {
        // A failed login leaves the dialog open, while the logout callback below closes it
        // regardless of success.
        if (success) {
            dialog?.dismiss()
        }
    }

    //法人ログアウトした際の処理
    override fun corporateLogoutCallback(success: Boolean, error: APIError?) {
        dialog?.dismiss()
    }

    companion object {
        /**
         * Shared by every instance and kept until the process ends, so the one-second guard also
         * applies across new fragment objects.
         */
        private var _lastCloseDate: Date? = null
    }
}
