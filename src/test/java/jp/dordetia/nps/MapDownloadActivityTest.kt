package jp.dordetia.nps

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import jp.dordetia.nps.util.MapUtil
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The download screen (drawer item nav_download_map): picking an area and downloading it runs
 *  MapDownloadService through the offline manager and fetches the area's S-Guide zip; deleting it
 *  removes both. A premium item: a member opens it from MainActivity's drawer. */
@RunWith(RobolectricTestRunner::class)
class MapDownloadActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<MapDownloadService>? = null

    /** Runs the job the screen handed to the service, as the system would, until the screen shows
     *  [status] and the row of [area] is [downloaded] or not. */
    private fun runService(activity: MapDownloadActivity, status: String, area: Int, downloaded: Boolean) {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MapDownloadService::class.java.name }
        service = (service?.withIntent(intent) ?: Robolectric.buildService(MapDownloadService::class.java, intent).create())
            .startCommand(0, 1)
        val statusText = activity.findViewById<TextView>(R.id.statusTextView)!!
        val list = activity.findViewById<ListView>(R.id.listView)!!
        fun done() = statusText.text.toString() == status && (list.adapter.getItem(area) as String).endsWith("ダウンロード済み") == downloaded
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(status, statusText.text.toString())
        assertEquals(downloaded, (list.adapter.getItem(area) as String).endsWith("ダウンロード済み"))
    }

    private fun row(activity: MapDownloadActivity, name: String): Int =
        (0 until activity.findViewById<ListView>(R.id.listView)!!.adapter.count)
            .first { (activity.findViewById<ListView>(R.id.listView)!!.adapter.getItem(it) as String).startsWith("$name ") }

    @After
    fun unpaidAndClosed() {
        BillingClient.Testing.setOwnedPurchases(emptyList())
        AppStart.closeLaunched()
    }

    @Test
    fun pickedAreaIsDownloadedWithItsSGuidePagesAndDeleted() {
        // a premium item: opened from the drawer by a member
        ownPremium()
        val main = AppStart().launch()
        main.binding.navView.menu.performIdentifierAction(R.id.nav_download_map, 0)
        // MainActivity's own permission request is started too
        val started = mutableListOf<Intent>()
        fun Intent.isScreen() = component?.className == MapDownloadActivity::class.java.name
        pumpUntil("the download screen") { generateSequence { shadowOf(main).nextStartedActivity }.toCollection(started).any { it.isScreen() } }
        val screen = started.first { it.isScreen() }
        val activity = Robolectric.buildActivity(MapDownloadActivity::class.java, screen).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)!!
        // The zoom-8 tile around Tokyo Bay, which holds two spots with S-Guide pages.
        val tokyoBay = row(activity, "8-227-101")

        shadowOf(list).performItemClick(tokyoBay)
        activity.findViewById<Button>(R.id.downloadButton)!!.performClick()
        runService(activity, "ダウンロード完了", tokyoBay, downloaded = true)
        assertEquals(setOf("8-227-101"), downloadedNames())
        ZipFile(File(app.filesDir, "sguide/8_227_101.zip")).use { zip ->
            assertEquals(setOf("sg_001.png", "sg_002.png"), zip.entries().toList().map { it.name }.toSet())
        }

        shadowOf(list).performItemClick(tokyoBay)
        activity.findViewById<Button>(R.id.deleteButton)!!.performClick()
        runService(activity, "削除完了", tokyoBay, downloaded = false)
        assertEquals(emptySet<String>(), downloadedNames())
        assertFalse(File(app.filesDir, "sguide/8_227_101.zip").exists())
    }

    /** The names MapUtil.getDownloadedArea reports; its callbacks arrive on the main looper, idled meanwhile. */
    private fun downloadedNames(): Set<String> {
        val result = AtomicReference<Set<String>>()
        Thread { result.set(runBlocking { MapUtil.getDownloadedArea(app).keys.toSet() }) }.start()
        while (result.get() == null) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result.get()
    }
}
