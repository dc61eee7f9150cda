/*
 * Shows a full-screen news and help dialog whose rows open web pages, the mail composer, store
 * pages and child dialogs, and whose premium and corporate-login sections follow the current
 * billing and login state. onCreateDialog reads the arguments, resolves the host listener, builds
 * the view binding and wires the rows, then calls checkPurchase and setExpireText, which both go
 * through Billing.subscribedExecute and update views on the main dispatcher. The broadcast
 * receiver, registered only between onResume and onPause, and the login, logout and purchase
 * callbacks from child dialogs re-run those methods so the sections stay current. Map-clearing
 * requests from the child dialog are passed straight on to the host listener.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.net.URLEncoder
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.FragmentNewsHelpDialogBinding
import jp.dordetia.nps.dto.corporate.APIError
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapPermissionsManager
import jp.dordetia.nps.util.CorporateUtil
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the child dialogs' listener interfaces so those dialogs, shown through
 * childFragmentManager, can call back into this fragment; the map-clearing calls are forwarded to
 * the host, and the login, logout and purchase calls refresh the premium section.
 */
class NewsHelpDialogFragment: DialogFragment(),
    ClearMapDataDialogFragment.ClearMapDataDialogFragmentListener,
    PremiumRegistDialogFragment.PremiumRegistDialogFragmentListener,
    CorporateLoginDialogFragment.CorporateLoginDialogFragmentListener,
    CorporateLogoutDialogFragment.CorporateLogoutDialogFragmentListener {
    /**
     * Implemented by the host, either the parent fragment or the activity, which receives the
     * map-clearing requests relayed from the child dialog.
     */
    interface NewsHelpDialogFragmentListener {
        fun resetMapDatabase()
        fun deleteDownloadedMap()
        fun cacheClear()
    }

    private val _handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * One receiver instance, so the object registered in onResume is the same one unregistered in
     * onPause.
     */
    private val _broadcastReceiver = MyBroadcastReceiver()
    /**
     * Assigned in onCreateDialog; setExpireText and checkPurchase read it, so they must not run
     * before the dialog has been created.
     */
    private lateinit var binding: FragmentNewsHelpDialogBinding
    /**
     * Copied from the arguments and handed to ClearMapDataDialogFragment when that row is tapped.
     */
    private var _hasDownloadedArea = false
    /**
     * Null when the fragment has neither a parent fragment nor an activity, in which case the
     * forwarded calls do nothing.
     */
    private var _listener: NewsHelpDialogFragmentListener? = null
    /**
     * Filled with the two billing actions in onCreateDialog and used when the receiver is
     * registered in onResume.
     */
    private var _intentFilter = IntentFilter()

    companion object {
        const val BUNDLE_KEY_HAS_DOWNLOADED_AREA = "BUNDLE_KEY_HAS_DOWNLOADED_AREA"

        // Puts the download flag in the arguments Bundle so onCreateDialog reads it from there,
        // which also keeps it when the fragment is recreated.
        fun newInstance(hasDownloadedArea: Boolean): NewsHelpDialogFragment {
            val newsHelpDialogFragment = NewsHelpDialogFragment()

            val bundle = Bundle()
            bundle.putBoolean(BUNDLE_KEY_HAS_DOWNLOADED_AREA, hasDownloadedArea)
            newsHelpDialogFragment.arguments = bundle

            return newsHelpDialogFragment
        }
    }

    /**
     * Inner so it can call setExpireText on the enclosing fragment; both billing actions trigger
     * the same refresh, and a null intent or any other action is ignored.
     */
    inner class MyBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }

            when(intent.action) {
                Billing.UPDATE_EXPIRE_ACTION -> {
                    this@NewsHelpDialogFragment.setExpireText()
                }
                Billing.BILLING_ACTION -> {
                    this@NewsHelpDialogFragment.setExpireText()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing Bundle or key gives false.
        _hasDownloadedArea = arguments?.getBoolean(BUNDLE_KEY_HAS_DOWNLOADED_AREA) ?: false
        // The parent fragment takes priority over the activity; whichever is chosen must implement
        // the listener, otherwise the cast throws ClassCastException.
        _listener = if (parentFragment != null) {
            parentFragment as NewsHelpDialogFragmentListener
        } else if (activity != null) {
            activity as NewsHelpDialogFragmentListener
        } else {
            null
        }
        // The filter is filled here, before onResume registers the receiver with it.
        _intentFilter.addAction(Billing.UPDATE_EXPIRE_ACTION)
        _intentFilter.addAction(Billing.BILLING_ACTION)

        binding = FragmentNewsHelpDialogBinding.inflate(layoutInflater)

        // Uses the activity as context with the custom dialog style, and the window is stretched
        // to match the parent in both dimensions so the dialog covers the screen.
        val dialog = Dialog(activity as Context, R.style.CustomDialog).apply {
            setContentView(binding.root)
            binding.dialogHeader.toolbar.title = "お知らせ/ヘルプ"
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT
            )
        }

        // The back icon is the in-dialog way out, since touches outside are disabled at the end of
        // this method.
        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener {
            dialog.dismiss()
        }

        // Binds the premium row's click action to match the current subscription state.
        checkPurchase()

        // The suffix is appended only when MyEnvironment.forRelevantParties is true.
        binding.appVersionTextView.text = Util.versionName(activity as Context) + if (MyEnvironment.forRelevantParties) "［社外公開ビルド］" else ""
        binding.dataVersionTextView.text = "ver." + PreferenceHelper.getStyleVersion().toString()

        binding.newsTextView.setOnClickListener {
            CommonWebViewDialogFragment.newInstance("お知らせ", "https://info.app-vendor.example/kaichouzuv/news.android")
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.manualTextView.setOnClickListener {
            CommonWebViewDialogFragment.newInstance("操作説明", "https://info.app-vendor.example/kaichouzuv/manual_android/index.html", externalBrowser = true)
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.cancellationTextView.setOnClickListener {
            CommonWebViewDialogFragment.newInstance("解約について", "https://info.app-vendor.example/kaichouzuv/manual_android/1-12_inlink.html", externalBrowser = true)
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.faqTextView.setOnClickListener {
            // The version name goes in unencoded, while the OS string and model are URL-encoded;
            // for example a model of "Model X 2" becomes "Model+X+2", and "Android14" stays as it
            // is.
            val url = String.format(
                "https://info.app-vendor.example/contact/?appid=48&version=%s&os=%s&model=%s",
                Util.versionName(activity as Context),
                URLEncoder.encode("Android${Build.VERSION.RELEASE}", "UTF-8"),
                URLEncoder.encode(Build.MODEL, "UTF-8")
            )
            CommonWebViewDialogFragment.newInstance("FAQ", url)
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.contactTextView.setOnClickListener {
            // Collects one letter per granted location level, so both granted gives "C | F", only
            // coarse gives "C", and neither gives "None" in the mail body.
            val permissions = ArrayList<String>()
            if (MyMapPermissionsManager.areCoarseLocationPermissionsGranted(activity)) {
                Log.d(NewsHelpDialogFragment::class.java.simpleName, "coarse location permission granted")
                permissions.add("C")
            }
            if (MyMapPermissionsManager.areFineLocationPermissionsGranted(activity)) {
                Log.d(NewsHelpDialogFragment::class.java.simpleName, "fine location permission granted")
                permissions.add("F")
            }

            val permissionStr = if (permissions.isEmpty()) "None" else permissions.joinToString(" | ")
            // The template fills app name, version, style data version, OS, model with carrier
            // name, and the permission summary, in that order.
            val text = String.format(
                "こちらに内容をご記入下さい。\n\n" +
                        "※以下の情報は変更しないで下さい。\n" +
                        "商品名：%s\nVersion：%s\nData：%s\n" +
                        "OS：%s\n端末：%s / %s\n位置権限：%s",
                getString(R.string.app_name),
                Util.versionName(activity as Context),
                "ver." + PreferenceHelper.getStyleVersion().toString(),
                "Android${Build.VERSION.RELEASE}",
                Build.MODEL,
                Util.carrierName(activity as Context),
                permissionStr
            )
            // Recipient and subject both depend on MyEnvironment.isNps().
            val recipient = if (MyEnvironment.isNps()) arrayOf("nps-support@app-vendor.example") else arrayOf("support@app-vendor.example")
            // ACTION_SENDTO with a bare mailto: URI offers only mail apps in the chooser; the
            // address, subject and prefilled body travel as extras.
            Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, recipient)
                putExtra(Intent.EXTRA_SUBJECT, if (MyEnvironment.isNps()) "new pec smartお問い合わせ" else "[海釣図V]お問い合わせ")
                putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(this, "Send Email..."))
            }
        }
        binding.ruleTextView.setOnClickListener { _ ->
            CommonWebViewDialogFragment.newInstance("利用規約", "https://info.app-vendor.example/kaichouzuv/rule.android")
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.privacyPolicyTextView.setOnClickListener { _ ->
            CommonWebViewDialogFragment.newInstance("プライバシーポリシー", "https://info.app-vendor.example/kaichouzuv/privacy")
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        // This assignment replaces the news listener set earlier, with the same title and URL.
        binding.newsTextView.setOnClickListener { _ ->
            CommonWebViewDialogFragment.newInstance("お知らせ", "https://info.app-vendor.example/kaichouzuv/news.android")
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.creditTextView.setOnClickListener { _ ->
            CommonWebViewDialogFragment.newInstance("クレジット", "https://info.app-vendor.example/kaichouzuv/credit.android")
                .show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        binding.licenseTextView.setOnClickListener { _ ->
            CommonWebViewDialogFragment.newInstance(
                "ライセンス",
                "https://info.app-vendor.example/kaichouzuv/license.android"
            ).show(childFragmentManager, CommonWebViewDialogFragment::class.java.simpleName)
        }
        // Which store page opens depends on the subscription check: the first callback deep-links
        // to the subscription entry for the chosen SKU and this package, the second opens the
        // general subscriptions list; both start the activity on the main dispatcher.
        binding.subscriptionLinkText.setOnClickListener { _ ->
            Billing.subscribedExecute(
                {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The campaign flag on Billing picks which of the two SKUs goes into the
                        // link.
                        val sku = if (Billing.purchaseIsCampaign) { "jp.dordetia.kaichouzuv.item001" } else { "jp.dordetia.kaichouzuv.item002" }
                        val url = String.format(
                            "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                            sku,
                            requireActivity().applicationContext.packageName
                        )
                        Intent(Intent.ACTION_VIEW).apply {
                            Log.d(NewsHelpDialogFragment::class.java.simpleName, url)
                            data = Uri.parse(url)
                            startActivity(this)
                        }
                    }
                },
                {
                    CoroutineScope(Dispatchers.Main).launch {
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("https://play.google.com/store/account/subscriptions")
                            startActivity(this)
                        }
                    }
                }
            )
        }
        // Opens the store listing for this app's own package through the market: scheme.
        binding.managePremiumTextView.setOnClickListener {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=${(activity as Context).packageName}")
                startActivity(this)
            }
        }

        binding.planComparisonTextView.setOnClickListener {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://info.app-vendor.example/kaichouzuv/manual_android/1-99_inlink.html")
                startActivity(this)
            }
        }
        // The corporate login row gets a click action only when MyEnvironment.isNps() is true;
        // otherwise tapping it does nothing.
        if (MyEnvironment.isNps()) {
            binding.corporateLoginLayout.setOnClickListener {
                // Opens logout when a corporate session exists and login otherwise; either child
                // dialog reports back through the callbacks at the end of this class.
                if (CorporateUtil.loggedIn().loggedIn) {
                    CorporateLogoutDialogFragment()
                        .show(childFragmentManager, CorporateLogoutDialogFragment::class.java.simpleName)
                } else {
                    CorporateLoginDialogFragment()
                        .show(childFragmentManager, CorporateLoginDialogFragment::class.java.simpleName)
                }
            }
        }
        binding.backupTextView.setOnClickListener {
            BackupDialogFragment()
                .show(childFragmentManager, BackupDialogFragment::class.java.simpleName)
        }
        binding.clearMapDataTextView.setOnClickListener {
            // Passes the download flag on to the child dialog, whose results come back as the
            // three listener calls forwarded below.
            ClearMapDataDialogFragment.newInstance(_hasDownloadedArea)
                .show(childFragmentManager, ClearMapDataDialogFragment::class.java.simpleName)
        }
        // Fills the expiry and link texts for the first time; later refreshes come from the
        // receiver and the login callbacks.
        setExpireText()

        // Outside touches do not dismiss, leaving the back icon and system back as the exits.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Recomputes the expiry text, the subscription link label and the visibility of the purchase
     * and corporate-login sections, switching to the main dispatcher before touching the binding.
     * Called from onCreateDialog, the broadcast receiver and the login and logout callbacks.
     */
    fun setExpireText() {
        Billing.subscribedExecute(
            {
                CoroutineScope(Dispatchers.Main).launch {
                    // The pair's first value feeds the premium expiry line and its second the
                    // corporate-login expiry line.
                    val expireTextPair = Billing.purchaseExpireText()
                    // A forced subscription overrides any expiry date and shows the free-use text.
                    if (Billing.forceSubscribed()) {
                        binding.expireText.visibility = View.VISIBLE
                        binding.expireText.text = getString(R.string.expire_free_text)

                        binding.subscriptionLinkText.text = getString(R.string.subscription_link_text)
                    } else {
                        // With no expiry date, a corporate login hides the premium expiry line;
                        // without a login the line still shows, with "---" as the date because
                        // first is null in this branch.
                        if (expireTextPair.first == null) {
                            if ( CorporateUtil.loggedIn().loggedIn ) {
                                // プレミアム契約がない場合
                                binding.expireText.visibility = View.GONE
                                binding.subscriptionLinkText.text = getString(R.string.subscription_link_text)
                            } else {
                                binding.expireText.visibility = View.VISIBLE
                                binding.expireText.text = getString(R.string.expire_text, expireTextPair.first ?: "---")

                                // The link label switches to the cancelled wording once a user
                                // cancellation time has been stored in preferences.
                                val res = if (PreferenceHelper.userCancellationTimeMillis == null) {
                                    R.string.subscription_link_cancel_text
                                } else {
                                    R.string.subscription_link_canceled_text
                                }
                                binding.subscriptionLinkText.text = getString(res)

                            }
                        } else {
                            binding.expireText.visibility = View.VISIBLE
                            binding.expireText.text = getString(R.string.expire_text, expireTextPair.first)

                            val res = if (PreferenceHelper.userCancellationTimeMillis == null) {
                                R.string.subscription_link_cancel_text
                            } else {
                                R.string.subscription_link_canceled_text
                            }
                            binding.subscriptionLinkText.text = getString(res)
                        }
                    }

                    // The corporate section changes only when isNps() is true. A logged-in session
                    // shows the corporate row with its expiry in the normal text colour and hides
                    // the purchase section; a logged-out one does the reverse.
                    if (MyEnvironment.isNps()) {
                        val loggedInState = CorporateUtil.loggedIn()
                        if (loggedInState.loggedIn) {
                            binding.corporateLoginLayout.visibility = View.VISIBLE
                            binding.purchaseLayout.visibility = View.GONE
                            binding.corporateLoginExpireText.visibility = View.VISIBLE
                            binding.corporateLoginExpireText.setTextColor(binding.corporateLoginTextView.currentTextColor)
                            // Offline and online modes use different string templates, and a
                            // missing second value becomes an empty string.
                            if (loggedInState.offlineMode) {
                                binding.corporateLoginExpireText.text = getString(
                                    R.string.corporate_login_offline_expire_text,
                                    expireTextPair.second ?: ""
                                )
                            } else {
                                binding.corporateLoginExpireText.text = getString(
                                    R.string.corporate_login_expire_text,
                                    expireTextPair.second ?: ""
                                )
                            }
                        } else {
                            binding.corporateLoginLayout.visibility = View.GONE
                            binding.purchaseLayout.visibility = View.VISIBLE
                            binding.corporateLoginExpireText.visibility = View.GONE
                        }
                    }
                }
            },
            {
                // In the second callback only the isNps() case changes any view; the corporate row
                // is always shown there, and its expiry text turns red when the session is not
                // active.
                CoroutineScope(Dispatchers.Main).launch {
                    if (MyEnvironment.isNps()) {
                        binding.corporateLoginLayout.visibility = View.VISIBLE
                        val loggedInState = CorporateUtil.loggedIn()
                        if (loggedInState.loggedIn) {
                            binding.purchaseLayout.visibility = View.GONE
                            binding.corporateLoginExpireText.visibility = View.VISIBLE
                            if (!loggedInState.active) {
                                binding.corporateLoginExpireText.setTextColor(Color.RED)
                            } else {
                                binding.corporateLoginExpireText.setTextColor(binding.corporateLoginTextView.currentTextColor)
                            }
                            val expireTextPair = Billing.purchaseExpireText()
                            if (loggedInState.offlineMode) {
                                binding.corporateLoginExpireText.text = getString(
                                    R.string.corporate_login_offline_expire_text,
                                    expireTextPair.second ?: ""
                                )
                            } else {
                                binding.corporateLoginExpireText.text = getString(
                                    R.string.corporate_login_expire_text,
                                    expireTextPair.second ?: ""
                                )
                            }
                        } else {
                            // Without a corporate session the purchase section is shown, both
                            // expiry lines are hidden and the link uses the plain subscription
                            // label.
                            binding.purchaseLayout.visibility = View.VISIBLE
                            binding.expireText.visibility = View.GONE
                            binding.corporateLoginExpireText.visibility = View.GONE

                            binding.subscriptionLinkText.text = getString(R.string.subscription_link_text)
                        }
                    }
                }
            }
        )
    }

    /**
     * These three calls arrive from ClearMapDataDialogFragment and go straight to the host; with
     * no host listener they do nothing.
     */
    override fun resetMapDatabase() {
        _listener?.resetMapDatabase()
    }

    override fun deleteDownloadedMap() {
        _listener?.deleteDownloadedMap()
    }

    override fun cacheClear() {
        _listener?.cacheClear()
    }

    /**
     * Rebinds the premium row's click action: the first callback makes it show an
     * already-registered notice, the second opens the registration dialog through Billing. Runs at
     * creation and again on every purchase update.
     */
    fun checkPurchase() {
        Billing.subscribedExecute(
            {
                CoroutineScope(Dispatchers.Main).launch {
                    binding.registPremiumLayout.setOnClickListener {
                        AlertDialog.Builder(activity as Context)
                            .setMessage("既にプレミアム会員として登録されています。")
                            .setPositiveButton(R.string.close) { _, _ ->

                            }
                            .show()
                    }
                }
            },
            {
                CoroutineScope(Dispatchers.Main).launch {
                    binding.registPremiumLayout.setOnClickListener {
                        Billing.showRegistDialog(childFragmentManager, true)
                    }

                }
            }
        )
    }

    /**
     * Both arguments are ignored; the subscription state is re-queried through checkPurchase
     * instead.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        checkPurchase()
    }

    /**
     * Pairs with the registration in onResume, so the receiver listens only while the dialog is in
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        context?.unregisterReceiver(_broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Registered as not exported, so other apps cannot deliver broadcasts to it.
        context?.let { ContextCompat.registerReceiver(it, _broadcastReceiver, _intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED) }
    }

    /**
     * The login result, token and error are not used; the refresh re-reads the login state from
     * CorporateUtil.
     */
    override fun corporateLoginCallback(
        success: Boolean,
        userToken: String?,
        expiredAt: Int?,
        error: APIError?
    ) {
        setExpireText()
    }

    /**
     * Logout likewise ignores its arguments and re-reads the login state through setExpireText.
     */
    override fun corporateLogoutCallback(success: Boolean, error: APIError?) {
        setExpireText()
    }
}
