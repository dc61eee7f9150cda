/*
 * Opens each information dialog on the shared host and checks what it loads or shows. For the tide
 * and weather dialogs this is the WebView URL; for the ship certificate it is the fetched permit
 * number. It also checks the listed points, the EXIF reload callback and the OK button. Tests that
 * need server answers call StubServer.ensureStarted first and poll with waitUntil, because the
 * loading happens off the main looper.
 */
package jp.dordetia.nps.fragment

import android.webkit.WebView
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.R
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoDialogsTest {
    private val host = PremiumTestHost.start()

    /**
     * Returns the last URL the WebView shadow received, which is null until the dialog calls
     * loadUrl.
     */
    private fun loadedUrl(fragment: WebViewDialogFragmentBase): String? = shadowOf(fragment.view<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun tideDialogLoadsTheChartOfTheNearestTidePoint() {
        StubServer.ensureStarted()
        val tide = show(TideDialogFragment.newInstance(LatLng(35.34, 139.72)), host.supportFragmentManager)
        waitUntil { loadedUrl(tide) != null }
        // Only the prefix up to width= is compared, and the URL is also the failure message.
        assertTrue(loadedUrl(tide)!!, loadedUrl(tide)!!.startsWith("https://web.example/tide/chart.php?spot=TK02&width="))
    }

    @Test
    fun weatherDialogLoadsTheForecastForThePosition() {
        val weather = show(WeatherDialogFragment.newInstance(LatLng(35.5, 139.25)), host.supportFragmentManager)
        waitUntil { loadedUrl(weather) != null }
        // Coordinates are written with six decimals, so 35.5 becomes 35.500000.
        assertTrue(loadedUrl(weather)!!, loadedUrl(weather)!!.startsWith("https://web.example/tide/weather.php?lat=35.500000&lon=139.250000&width="))
    }

    @Test
    fun shipCertificateFetchesAndStoresThePermitNumber() {
        StubServer.ensureStarted()
        // A known old value lets the wait below notice when the fetched number has been stored.
        PreferenceHelper.shipCertificatePermitNumber = "old"
        val certificate = show(ShipCertificateDialogFragment(), host.supportFragmentManager)
        waitUntil { PreferenceHelper.shipCertificatePermitNumber != "old" }
        val number = PreferenceHelper.shipCertificatePermitNumber
        // The stored number must be exactly eight digits.
        assertTrue(number, number.matches(Regex("\\d{8}")))
        waitUntil { certificate.view<TextView>(R.id.permitText).text.contains(number) }
    }

    @Test
    fun pointInquiryListsEachPointOnItsOwnLine() {
        val inquiry = show(PointInquiryDialogFragment.newInstance(listOf("灯台", "暗岩")), host.supportFragmentManager)
        assertEquals("灯台\n暗岩\n", inquiry.view<TextView>(R.id.pointInquiryText).text.toString())
    }

    @Test
    fun reloadExifCacheReportsAndCloses() {
        // The media permission is granted before the dialog opens.
        shadowOf(host.application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        val reload = show(ReloadExifCacheDialogFragment.newInstance(), host.supportFragmentManager)
        waitUntil { "reloadFinished true" in host.calls }
        // A dismissed DialogFragment has no dialog, so null shows that it closed itself after
        // reporting.
        assertNull(reload.dialog)
    }

    @Test
    fun notesOnUseClosesWithOk() {
        val notes = show(NotesOnUseDialogFragment.newInstance(), host.supportFragmentManager)
        notes.view<android.widget.Button>(R.id.okButton).performClick()
        idle()
        // After OK, nothing is left in the manager under the dialog's class-name tag.
        assertNull(host.supportFragmentManager.findFragmentByTag("NotesOnUseDialogFragment"))
    }
}
