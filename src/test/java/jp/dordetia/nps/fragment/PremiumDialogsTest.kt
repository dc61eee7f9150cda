/*
 * Exercises the dialogs reached from NewsHelpDialogFragment: premium registration, plan
 * introduction, manual and contact links, map data clearing, backup, and corporate login, logout
 * and offline notice. Most tests open the hub with newsHelp and tap a row with tap. They then
 * fetch the child dialog by its class-name tag and wait on toasts, started intents or view state.
 * Corporate login fields are written straight into CorporateLogin before the hub opens, which
 * makes its corporate row show the logout dialog. Tests that talk to the server call
 * StubServer.ensureStarted first.
 */
package jp.dordetia.nps.fragment

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.Date
import jp.dordetia.nps.R
import jp.dordetia.nps.helper.PreferenceHelper.CorporateLogin
import jp.dordetia.nps.stubserver.StubServer
import jp.dordetia.nps.util.CorporateUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumDialogsTest {
    private val host = PremiumTestHost.start()

    /**
     * Shows the hub on the host and runs the looper once, so its views are ready.
     */
    private fun newsHelp() = show(NewsHelpDialogFragment.newInstance(true), host.supportFragmentManager)

    /**
     * Clicks a view inside the hub's dialog and drains the looper, so the child dialog or intent
     * it starts is ready to inspect.
     */
    private fun NewsHelpDialogFragment.tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    @Test
    fun registrationShowsThePlanAndAPurchaseEndsCancelled() {
        val news = newsHelp()
        news.tap(R.id.registPremiumLayout)
        val regist = news.childFragmentManager.shown<PremiumRegistDialogFragment>()
        // Waiting for subText makes sure the dialog has filled in its plan details before the
        // button label is read.
        waitUntil { regist.view<TextView>(R.id.subText).text.isNotEmpty() }
        val register = regist.view<Button>(R.id.registButton2)
        assertEquals(View.VISIBLE, register.visibility)
        assertEquals("新規会員登録\n(有料:960円/月)", register.text.toString())
        register.performClick()
        // The purchase flow ends cancelled and the dialog closes. The account stays inactive and
        // the hub shows its purchase row again.
        waitUntil { regist.dialog == null }
        assertFalse(CorporateUtil.loggedIn().active)
        assertEquals(View.VISIBLE, news.view<View>(R.id.purchaseLayout).visibility)
        Thread.sleep(1000) // it refuses to open again within a second of closing: later tests open it
    }

    @Test
    fun planIntroductionShowsThePriceFromTheStore() {
        val intro = show(PlanIntroductionDialogFragment.newInstance(), host.supportFragmentManager)
        waitUntil { intro.view<TextView>(R.id.planIntroductionText).text.contains("¥960") }
    }

    @Test
    fun pagesLoadTheirUrlsAndMailAndSubscriptionLinksLeaveTheApp() {
        val news = newsHelp()
        news.tap(R.id.manualTextView)
        val manual = news.childFragmentManager.shown<CommonWebViewDialogFragment>()
        val web = manual.view<WebView>(R.id.webview)
        waitUntil { shadowOf(web).lastLoadedUrl != null }
        assertEquals("https://info.app-vendor.example/kaichouzuv/manual_android/index.html", shadowOf(web).lastLoadedUrl)
        // the manual's links open in the browser
        val link = "https://info.app-vendor.example/kaichouzuv/manual_android/2-1.html"
        // Calls the WebViewClient directly with a hand-built request. A return of true means the
        // WebView does not load the page; instead an activity is started with the link as its
        // data.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, shadowOf(web).webViewClient.let {
            object : android.webkit.WebResourceRequest {
                override fun getUrl() = android.net.Uri.parse(link)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = mapOf<String, String>()
            }
        }))
        assertEquals(link, shadowOf(host).nextStartedActivity.dataString)
        // The manual is dismissed so the hub is on top for the next tap.
        manual.dismiss()
        idle()

        news.tap(R.id.contactTextView)
        // The contact row starts a chooser, and the chooser's EXTRA_INTENT holds the SENDTO mail
        // intent.
        val mail = shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("nps-support@app-vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        news.tap(R.id.subscriptionLinkText)
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun clearMapDataAndBackupOpenFromTheHub() {
        val news = newsHelp()
        // The clear dialog is reopened for each of its three buttons. Each button asks for
        // confirmation, and the confirmed actions reach the host in this order.
        for (button in listOf(R.id.cacheClearButton, R.id.deleteDownloadMapButton, R.id.resetMapDatabaseButton)) {
            news.tap(R.id.clearMapDataTextView)
            news.childFragmentManager.shown<ClearMapDataDialogFragment>().view<View>(button).performClick()
            idle()
            confirmLatestAlert()
        }
        assertEquals(listOf("cacheClear", "deleteDownloadedMap", "resetMapDatabase"), host.calls)
        news.tap(R.id.backupTextView)
        // shown throws if no backup dialog is tagged, because null cannot be cast to the non-null
        // type, so the call itself is the check.
        news.childFragmentManager.shown<BackupDialogFragment>()
    }

    @Test
    fun corporateLoginShowsTheRefusal() {
        StubServer.ensureStarted()
        val news = newsHelp()
        news.tap(R.id.corporateLoginLayout)
        val login = news.childFragmentManager.shown<CorporateLoginDialogFragment>()
        // The server refuses these credentials with code 101, as the toast below shows.
        login.view<EditText>(R.id.idEditText).setText("user")
        login.view<EditText>(R.id.passwordEditText).setText("password")
        login.view<View>(R.id.loginButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("IDまたはパスワードが正しくありません(code:101)", ShadowToast.getTextOfLatestToast())
        assertFalse(CorporateUtil.loggedIn().loggedIn)
    }

    @Test
    fun corporateLogoutClearsTheLoginAndClosesOnTheServersAnswer() {
        StubServer.ensureStarted()
        // A user, a token and an expiry one hour ahead make the hub treat the login as active and
        // open the logout dialog.
        CorporateLogin.userId = "user"
        CorporateLogin.userToken = "token"
        CorporateLogin.expiredAt = Date(System.currentTimeMillis() + 3_600_000)
        val news = newsHelp()
        news.tap(R.id.corporateLoginLayout)
        val logout = news.childFragmentManager.shown<CorporateLogoutDialogFragment>()
        logout.view<View>(R.id.logoutButton).performClick()
        waitUntil { logout.dialog == null }
        assertFalse(CorporateUtil.loggedIn().loggedIn)
        // the billing broadcast of the cleared login may close it before the answer's toast
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ログインの有効期限が切れています(code:102)", ShadowToast.getTextOfLatestToast())
        // Once the login is cleared, the hub shows its purchase row again.
        waitUntil { news.view<View>(R.id.purchaseLayout).visibility == View.VISIBLE }
    }

    @Test
    fun offlineNoticeCountsDownToTheEnd() {
        CorporateLogin.userToken = "token"
        CorporateLogin.expiredAt = Date(System.currentTimeMillis() + 3_600_000)
        // An offline time of 7200 s with a start 7,194 s ago leaves 6 seconds. The label first
        // ends with the remaining-time sentence, and within the 30 s wait it switches to the
        // out-of-time message.
        CorporateLogin.offlineTime = 7200
        CorporateLogin.offlineModeStartTime = Date(System.currentTimeMillis() - 7_194_000)
        val notice = show(CorporateOfflineModeNoticeDialogFragment.newInstance(CorporateUtil.loggedIn()), host.supportFragmentManager)
        val label = notice.view<TextView>(R.id.labelTextView)
        assertTrue(label.text.toString(), label.text.endsWith("でプレミアム機能が使えなくなります。"))
        waitUntil(30) { label.text.toString() == host.getString(R.string.corporate_offline_mode_notice_out_dialog_message) }
    }
}
