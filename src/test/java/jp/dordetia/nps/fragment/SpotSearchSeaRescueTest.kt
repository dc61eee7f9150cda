/*
 * Runs two tests against the activity that AppStart launches. One checks that the spot search
 * panel lists a genre's spots by distance from the map centre; the other checks that the sea
 * rescue dialog shows a position and dials. Spots are written to the sub database on a worker
 * through offMain before the search runs, and AppStart.closeLaunched is called after each test.
 */
package jp.dordetia.nps.fragment

import android.content.Intent
import android.location.Location
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.dordetia.nps.AppStart
import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.map.SpotGenre
import jp.dordetia.nps.offMain
import jp.dordetia.nps.util.LocationFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The spot search panel and the sea rescue dialog, which name MainActivity (mapCenterLatLng,
 *  currentLocation). Passed against a local stand-in MainActivity with just those two members;
 *  waits here until MainActivity is in the build. AppStart: MainActivity's own test support. */
@RunWith(RobolectricTestRunner::class)
class SpotSearchSeaRescueTest {
    /**
     * Launched once per test instance, before the test body runs.
     */
    private val main = AppStart().launch()

    @After
    fun close() = AppStart.closeLaunched()

    @Test
    fun spotSearchListsTheGenreByDistanceFromTheMapCentre() {
        val center = main.mapCenterLatLng()!!
        offMain {
            // Inserts two fishing ports 0.01° and 0.5° north of the centre and a marina at the
            // centre. Only the ports belong to the genre searched.
            MyDatabase.subDb.spotDao().insertAll(listOf(
                Spot(9001, "遠い港", center.latitude + 0.5, center.longitude, SpotGenre.FISHING_PORT.value, null, null),
                Spot(9002, "近い港", center.latitude + 0.01, center.longitude, SpotGenre.FISHING_PORT.value, null, null),
                Spot(9003, "マリーナ", center.latitude, center.longitude, SpotGenre.MARINA.value, null, null)))
        }
        val search = main.supportFragmentManager.findFragmentById(R.id.spotSearchFragment) as SpotSearchFragment
        search.onClickRow(SpotGenre.FISHING_PORT)
        val results = search.requireView().findViewById<RecyclerView>(R.id.recyclerView2)!!
        // The wait asks for at least two rows, because ports already in the database may also be
        // listed.
        waitUntil { results.adapter!!.itemCount >= 2 }
        // A manual layout gives the rows view holders so their names can be read.
        results.measure(0, 0); results.layout(0, 0, 1000, 2000)
        fun name(position: Int) = results.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.nameTextView)!!.text.toString()
        val names = (0 until results.adapter!!.itemCount).map { name(it) }
        // The filter keeps only the two inserted ports, so order is checked whatever else the list
        // holds.
        assertEquals(listOf("近い港", "遠い港"), names.filter { it.endsWith("い港") })
    }

    @Test
    fun seaRescueShowsThePositionAndDials() {
        // The phone permissions and a line number are set before the dialog opens.
        shadowOf(main.application).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(main.getSystemService(TelephonyManager::class.java)).setLine1Number("09000000000")
        val position = Location("gps").apply { latitude = 35.5; longitude = 139.5; time = 0 }
        val dialog = show(SeaRescureDialogFragment.newInstance(position), main.supportFragmentManager)
        // The expected text is produced by LocationFormat itself, so the test checks the wiring
        // rather than the format.
        assertEquals(LocationFormat.coordinateLocation(com.mapbox.mapboxsdk.geometry.LatLng(35.5, 139.5)).first,
            dialog.view<TextView>(R.id.latitude).text.toString())
        dialog.view<View>(R.id.call_to_coast_guard).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The button builds an ACTION_DIAL intent, which only fills in the dialler and needs no
        // call permission.
        assertEquals("tel:118", dial.dataString)
    }
}
