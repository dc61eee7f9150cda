/*
 * Launches the whole app through AppStart for each test, ending on a MainActivity whose map style
 * has loaded. Each test then acts as the user would, through drawer items, menu actions, map
 * touches, key events and activity results. pumpUntil lets the main looper, worker threads and the
 * test server finish their part. Checks go against views, PreferenceHelper values, started
 * activities and services, and the database. Premium tests call ownPremium, and the @After resets
 * purchases to none and ends the launched MainActivity, so its timers cannot act on the next
 * test's preferences.
 */
package jp.dordetia.nps

import android.Manifest
import android.app.AlertDialog
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.time.Duration
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.PremiumRegistDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SeaRescureDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.helper.PreferenceHelper.CorporateLogin
import jp.dordetia.nps.map.features
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The jobs of the main screen, each through the app as it starts (SplashActivity, then MainActivity). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * performIdentifierAction runs the navigation item's handler as a tap would, without opening
     * the drawer.
     */
    private fun MainActivity.drawer(item: Int) = binding.navView.menu.performIdentifierAction(item, 0)

    /**
     * Found by tag, so this only works for dialogs shown with their class's simple name as the
     * tag; otherwise it gives null.
     */
    private fun MainActivity.dialog(type: KClass<*>) =
        supportFragmentManager.findFragmentByTag(type.simpleName) as DialogFragment?

    private fun MainActivity.waitFor(type: KClass<*>): DialogFragment {
        // Pumps until the dialog is there; pumpUntil's timeout fails the test if it never shows.
        pumpUntil(type.simpleName!!) { dialog(type) != null }
        return dialog(type)!!
    }

    private fun DialogFragment.close() {
        // dismiss only posts the removal; idling runs it, so the next lookup by tag does not find
        // the old dialog.
        dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The newest platform AlertDialog; the cast throws when none has been shown.
     */
    private fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun theLaunchChainAgreesThePolicyAndEndsOnTheMapWithAServedStyle() {
        val start = AppStart()
        val main = start.launch()
        // launch pumps until the privacy policy dialog has been agreed, so the flag must be set by
        // now.
        assertTrue(PreferenceHelper.policyAgreed)
        // the style check keeps the name the stand-in server answers, and the map loads it
        assertEquals("newpec-style-1.json", PreferenceHelper.styleJsonName)
        assertFalse(start.mainIntent.hasExtra(SplashActivity.SPLASH_ACTIVITY_BUNDLE_KEY))
        assertEquals(78, PreferenceHelper.lastLaunchVersionCode)
        assertFalse(main.isFinishing)
    }

    @Test
    fun eachDrawerItemOpensItsScreenOrDialog() {
        val main = AppStart().launch()
        mapOf(
            R.id.nav_marintik to MarintikActivity::class, R.id.nav_manage_plan to PlanActivity::class,
            R.id.nav_manage_record to RecordActivity::class, R.id.nav_mypoint to MySpotActivity::class,
            R.id.nav_setting to SettingsActivity::class,
        ).forEach { (item, screen) ->
            main.drawer(item)
            // nextStartedActivity removes the intent it returns, so each item is checked against
            // its own start.
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
        listOf(NewsHelpDialogFragment::class to R.id.nav_news_help, BackupDialogFragment::class to R.id.nav_backup,
            SeaRescureDialogFragment::class to R.id.nav_sea_rescue).forEach { (dialog, item) ->
            main.drawer(item)
            main.waitFor(dialog).close()
        }
        // premium items end at the registration dialog while unpaid
        listOf(R.id.nav_weather, R.id.nav_tyouseki, R.id.nav_ship_certificate, R.id.nav_download_map).forEach { item ->
            main.drawer(item)
            // The same registration dialog is waited for and closed after each of the four premium
            // items.
            main.waitFor(PremiumRegistDialogFragment::class).close()
            Thread.sleep(1100) // the dialog is not shown again within a second of its close
        }
        // Drains the remaining started activities; the download-map item must not have opened its
        // screen while unpaid.
        assertFalse(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == MapDownloadActivity::class.java.name })
        main.drawer(R.id.nav_point_inquiry)
        // Point inquiry is both a flag on the activity and a visible ban button.
        assertTrue(main._pointInquiryMode)
        assertEquals(View.VISIBLE, main.contentMainBinding.pointInquiryBanFab.visibility)

        // the reload dialog closes itself once the reload is done, so its attach is what shows
        val attached = mutableListOf<Fragment>()
        // Registered before the reload starts, because the dialog may already be gone by the time
        // the check runs; false watches only the activity's own fragments.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) { attached += f }
        }, false)
        main.drawer(R.id.nav_reload_exif_cache)
        // Confirming the alert is what opens the reload dialog.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(attached.any { it is ReloadExifCacheDialogFragment })
    }

    @Test
    fun theWeatherSwitchShowsTheRegistrationDialogWhileUnpaid() {
        val main = AppStart().launch()
        // While unpaid the switch must open registration and leave the wind layer off.
        shadowOf(main).clickMenuItem(R.id.action_switch)
        main.waitFor(PremiumRegistDialogFragment::class)
        assertFalse(PreferenceHelper.layerSetting.windSpeed)
    }

    @Test
    fun aLongPressOnTheMapThenSaveAddsAMySpot() {
        val main = AppStart().launch()
        val map = main.contentMainBinding.mapView
        val now = SystemClock.uptimeMillis()
        // A down with no up at the map's centre; idling a second lets the map's long-press timeout
        // fire.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = main.waitFor(AddMyPointDialogFragment::class).requireDialog()
        dialog.findViewById<EditText>(R.id.mypointNameEditText)!!.setText("港の入口")
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        pumpUntil("the my spot in the database") {
            // The save reaches the database asynchronously, so the lookup is repeated until the
            // spot is there.
            offMain { MyDatabase.db.mySpotDao().findByName("港の入口") } != null
        }
    }

    @Test
    fun startRecordingStartsLocationService() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val main = AppStart().launch()
        main.drawer(R.id.nav_start_record)
        pumpUntil("the start record dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(main.getString(R.string.start_record_dialog_title), shadowOf(latestAlert()).title)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the line of the new record is chosen, and closing the dialog takes it
        main.waitFor(LineSelectDialogFragment::class).close()
        // Drains every started service; request_code 0 is the start request, as in
        // LocationServiceTest.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == LocationService::class.java.name && it.getIntExtra("request_code", -1) == 0 })
        assertEquals(View.VISIBLE, main.contentMainBinding.recordingTextLabel.visibility)
    }

    @Test
    fun theBackKeyInPlanModeLeavesPlanModeThenAsksToExit() {
        val main = AppStart().launch()
        main.drawer(R.id.nav_create_plan)
        assertEquals(View.VISIBLE, main.contentMainBinding.planControlLayout.visibility)
        // The same event is sent twice: the first leaves plan mode, the second asks to exit.
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        main.dispatchKeyEvent(back)
        assertEquals(View.GONE, main.contentMainBinding.planControlLayout.visibility)
        main.dispatchKeyEvent(back)
        assertEquals(main.getString(R.string.exit_title), shadowOf(latestAlert()).title)
    }

    @Test
    fun theNoticeCheckShowsTheNewestNotice() {
        val main = AppStart().launch()
        // The notice arrives after the launch, so the test pumps until it shows.
        pumpUntil("the notice") { main.contentMainBinding.noticeLayout.visibility == View.VISIBLE }
        assertEquals("メンテナンスのお知らせ", main.contentMainBinding.noticeTextView.text.toString())
        main.contentMainBinding.noticeCloseButton.performClick()
        // Closing records the id of the notice that was shown.
        assertEquals(5, PreferenceHelper.lastNoticeId)
    }

    @Test
    fun aPlanHandedBackForLineEditingOpensPlanModeOnIt() {
        // The plan is saved before launch, so it exists when the result arrives.
        val planId = offMain {
            MyDatabase.db.planDao().insert(Plan(name = "湾内", points = listOf(LatLng(35.3, 139.7), LatLng(35.35, 139.75))))
            MyDatabase.db.planDao().findByName("湾内")!!.id!!
        }
        val main = AppStart().launch()
        main.drawer(R.id.nav_manage_plan)
        val planScreen = shadowOf(main).nextStartedActivity
        // Delivers the result as if the plan screen had returned: the plan id plus the line-edit
        // flag.
        shadowOf(main).receiveResult(planScreen, Activity.RESULT_OK,
            Intent().putExtra("PLAN_ID", planId).putExtra(PlanActivity.PLAN_EDIT_LINE_RESULT_KEY, true))
        pumpUntil("plan mode") { main.contentMainBinding.planControlLayout.visibility == View.VISIBLE }
        // While plan mode is on, the create-plan item's title switches to the stop text.
        assertEquals(main.getString(R.string.menu_stop_keikaku), main.binding.navView.menu.findItem(R.id.nav_create_plan).title)
    }

    @Test
    fun navigatingToAMySpotShowsThePanelWhoseSpeedStepsAndTheBackKeyEndsIt() {
        val spotId = offMain {
            // The spot is saved before launch, and its id is read back by name.
            EntityCache.insertMySpot(MySpot(name = "灯台", latitude = 35.2, longitude = 139.6))
            MyDatabase.db.mySpotDao().findByName("灯台")!!.id!!
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = AppStart().launch()
        // the boat is a few miles off the spot
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.1; longitude = 139.6; time = System.currentTimeMillis() })
        // The fix must reach the map manager before navigation to the spot is started.
        pumpUntil("a location fix") { main._myMapManager.currentLocation() != null }
        // Reloading the source with the spot id is what brings up its bubble, found below by its
        // navigationButton.
        main._myMapManager.reloadMySpotSource(spotId)
        val map = main.contentMainBinding.mapView
        pumpUntil("the my spot bubble") { map.findViewById<View>(R.id.navigationButton) != null }
        map.findViewById<View>(R.id.navigationButton)!!.performClick()
        assertEquals(View.VISIBLE, main.contentMainBinding.navigationInfoLayout.visibility)
        val panel = main.contentMainBinding.includedNavigationInfoLayout
        // One step up from the starting speed must read 0.5knot.
        panel.navigationIncrementSpeedButton.performClick()
        assertEquals("0.5knot", panel.navigationSettingSpeedText.text.toString())
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, main.contentMainBinding.navigationInfoLayout.visibility)
        // The back key ends navigation in the map manager, not only the panel.
        assertFalse(main._myMapManager.navigationStatus().navigationing())
    }

    @Test
    fun theCorporateAutoLoginTellsOfARefusedLogin() {
        // An unexpired token is set before launch, so the start runs the auto-login.
        CorporateLogin.userToken = "token"
        CorporateLogin.expiredAt = Date(System.currentTimeMillis() + 3_600_000)
        val main = AppStart().launch()
        // the stand-in server refuses every sign-in; the auto-login at the start reports it
        pumpUntil("the login error") {
            // All shown dialogs are searched, since others may show after it; the error dialog is
            // recognised by "(code:" in its message.
            ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.let { d -> shadowOf(d).message?.contains("(code:") } == true }
        }
        // _corporateLoginErrorAlertDialog has to be set; the !! fails the test otherwise.
        assertEquals(main.getString(R.string.corporate_login_dialog_title), shadowOf(main._corporateLoginErrorAlertDialog!!).title)
    }

    @After
    fun unpaidAndClosed() {
        // Runs after every test, failed or not.
        BillingClient.Testing.setOwnedPurchases(emptyList())
        AppStart.closeLaunched()
    }

    @Test
    fun aisShowsTheShipsServiceTimeForAPremiumMember() {
        ownPremium()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Unlike the next test, the fix is given before launch.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.1; longitude = 139.6; time = System.currentTimeMillis() })
        val main = AppStart().launch()
        val ais = main.contentMainBinding.aisText
        // The text must read "AIS" followed by a time in two-digit hours, minutes and seconds.
        pumpUntil("the AIS service time") { Regex("AIS \\d\\d:\\d\\d:\\d\\d").matches(ais.text) }
        assertEquals(View.VISIBLE, ais.visibility)
    }

    @Test
    fun aisShowsTheServedShipsOnceTheFirstFixArrivesAfterTheStart() {
        ownPremium()
        PreferenceHelper.displayAIS = true
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = AppStart().launch()
        // No fix has arrived yet at launch.
        assertEquals(null, main._myMapManager.currentLocation())
        // Five seconds pass with no fix before the first one comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.3; longitude = 139.78; time = System.currentTimeMillis() })
        // the stand-in server's ships within the 5-mile box around the fix
        pumpUntil("the ships around the first fix") { main.features("shipfinder").isNotEmpty() }
        // Exactly these two ship names must be shown, with no others.
        assertEquals(setOf("SAKURA MARU", "KAIYO"), main.features("shipfinder").map { it.getStringProperty("name") }.toSet())
    }

    @Test
    fun theSearchActionOpensTheSpotSearchPanelAndTheBackKeyClosesIt() {
        val main = AppStart().launch()
        val panel = main.binding.appBarMain.searchLayout!!
        // While hidden, the panel sits pushed down by the portrait search-layout height.
        val hidden = main.resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait).toFloat()
        assertEquals(hidden, panel.translationY)
        shadowOf(main).clickMenuItem(R.id.action_search)
        // One second covers the panel's slide in; the same wait follows the back key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, panel.translationY)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(hidden, panel.translationY)
    }

    @Test
    fun theMySpotBubblesEditButtonOpensTheMySpotScreenOnIt() {
        val spotId = offMain {
            EntityCache.insertMySpot(MySpot(name = "灯台", latitude = 35.2, longitude = 139.6))
            MyDatabase.db.mySpotDao().findByName("灯台")!!.id!!
        }
        val main = AppStart().launch()
        main._myMapManager.reloadMySpotSource(spotId)
        val map = main.contentMainBinding.mapView
        // The bubble's edit button appears once the reload has shown the spot.
        pumpUntil("the my spot bubble") { map.findViewById<View>(R.id.editButton) != null }
        map.findViewById<View>(R.id.editButton)!!.performClick()
        val screen = shadowOf(main).nextStartedActivity
        assertEquals(MySpotActivity::class.java.name, screen.component!!.className)
        // MY_SPOT_ID must carry the spot's id; the -1 default would show it was missing.
        assertEquals(spotId, screen.getIntExtra("MY_SPOT_ID", -1))
    }
}
