/*
 * Opens MySpotActivity, PlanActivity and RecordActivity with Robolectric for a result, and
 * MainActivity through AppStart, then checks edits, deletes, shares and the results they return.
 * Rows are seeded through Room DAOs or EntityCache inside offMain. idleUntil then pumps the main
 * looper while the screens load on worker threads. Shared files come from FileProvider, whose
 * static root cache is cleared before a share and after each test. Results are read from the
 * shadow activity's result code and intent.
 */
package jp.dordetia.nps

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.RecordDetailFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.ContentUtil
import jp.dordetia.nps.util.ContentUtilTest
import jp.dordetia.nps.util.photo
import jp.dordetia.nps.util.UnitConvertor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the main looper (and its clock) until the condition holds: the screens load on worker threads. */
fun idleUntil(condition: () -> Boolean) {
    // A wall-clock deadline of 60 seconds. After it, check throws IllegalStateException with
    // "timed out".
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each pass gives worker threads 10 ms of real time, then moves the looper clock 20 ms so
        // delayed posts come due.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** The screens opened for a result as MainActivity opens them (its drawer and info bubbles). */
@RunWith(RobolectricTestRunner::class)
class SpotPlanRecordScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Shares here fill FileProvider's static root cache with this test's data directory. */
    @After
    fun forgetSharedRoots() = forgetFileProviderRoots()

    /**
     * Every screen gets the same position extras, 35.0 and 139.0.
     */
    private fun intentFor(cls: Class<*>) =
        Intent(app, cls).putExtra("LATITUDE", 35.0).putExtra("LONGITUDE", 139.0)

    @Test
    fun editingAMySpotNameAndGoingBackSavesIt() {
        // Inserting through EntityCache after loading it keeps cache and database in step. The id
        // is read back from the cache.
        val id = offMain {
            EntityCache.loadMySpotList(true)
            EntityCache.insertMySpot(MySpot(name = "港", latitude = 35.01, longitude = 139.0))
            EntityCache.mySpotList.single().id!!
        }
        // A navigationing id of -1 matches no spot.
        val activity = Robolectric.buildActivity(MySpotActivity::class.java,
            intentFor(MySpotActivity::class.java).putExtra("MY_SPOT_ID", id).putExtra("NAVIGATIONING_MY_SPOT_ID", -1)).setup().get()
        // The name field exists only once the spot's detail has loaded.
        idleUntil { activity.findViewById<EditText>(R.id.nameEditText) != null }

        activity.findViewById<EditText>(R.id.nameEditText)!!.setText("新しい港")
        // The up button both saves the name and finishes with RESULT_OK, as the asserts below
        // check.
        shadowOf(activity).clickMenuItem(android.R.id.home)

        assertEquals("新しい港", offMain { MyDatabase.db.mySpotDao().getAll().single().name })
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun deletingTwoSelectedPlansRemovesThem() {
        offMain {
            listOf("A", "B", "C").forEach {
                MyDatabase.db.planDao().insert(Plan(name = it, points = listOf(LatLng(35.0, 139.0), LatLng(35.1, 139.1))))
            }
        }
        val activity = Robolectric.buildActivity(PlanActivity::class.java,
            intentFor(PlanActivity::class.java).putExtra("NAVIGATIONING_PLAN_ID", -1)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // the rows of plans, under their section headers
        fun rows() = list.children.filter { it.findViewById<TextView>(R.id.nameTextView) != null }.toList()
        idleUntil { rows().size == 3 }

        // Selection mode is entered through the toolbar menu, which relays out the list, hence the
        // wait that follows.
        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_select, 0)
        idleUntil { list.isLayoutRequested.not() }
        // The names are taken from the rows clicked, so the check below does not depend on display
        // order.
        val names = rows().take(2).map { it.performClick(); it.findViewById<TextView>(R.id.nameTextView)!!.text.toString() }
        activity.findViewById<ImageButton>(R.id.deleteButton)!!.performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Deletion runs off the main thread, so the test waits until one plan is left.
        idleUntil { offMain { MyDatabase.db.planDao().getAll().size } == 1 }
        // For example, if A and B were clicked, only C must remain.
        assertEquals(listOf("A", "B", "C") - names.toSet(), offMain { MyDatabase.db.planDao().getAll().map { it.name } })
    }

    @Test
    fun aRecordsDetailShowsItsDistanceAndSharesItsPointsAsGpx() {
        val id = offMain {
            // A distance of 1852f is the value the distance text is checked against. The inserted
            // row id comes back as a Long.
            val id = MyDatabase.db.recordDao().insert(Record(name = "記録", distance = 1852f)).toInt()
            // Two points 30 seconds apart, 0.01 degree of longitude from each other.
            MyDatabase.db.recordPointDao().insertAll(listOf(
                RecordPoint(recordId = id, point = LatLng(35.0, 139.0), speed = 1.5f, accuracy = 5f, createdAt = Date(1_600_000_000_000)),
                RecordPoint(recordId = id, point = LatLng(35.0, 139.01), speed = 2.5f, accuracy = 6f, createdAt = Date(1_600_000_030_000))))
            id
        }
        forgetFileProviderRoots()
        val activity = Robolectric.buildActivity(RecordActivity::class.java,
            intentFor(RecordActivity::class.java).putExtra("RECORD_ID", id)).setup().get()
        idleUntil { activity.findViewById<TextView>(R.id.distanceText)?.text?.isNotEmpty() == true }
        // The expected text is built by UnitConvertor from the same value, so the check does not
        // depend on the unit setting.
        assertEquals(UnitConvertor.distanceString(1852f), activity.findViewById<TextView>(R.id.distanceText)!!.text.toString())

        shadowOf(activity).clickMenuItem(R.id.action_share)
        // the photo permission request is started too
        val started = mutableListOf<Intent>()
        // Each pass moves every newly started intent into started, until one of them carries
        // EXTRA_STREAM.
        idleUntil { generateSequence { shadowOf(activity).nextStartedActivity }.toCollection(started).any { it.hasExtra(Intent.EXTRA_STREAM) } }
        // This share puts its stream in an ArrayList of Uri, and there must be exactly one.
        val uri = started.first { it.hasExtra(Intent.EXTRA_STREAM) }.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        val gpx = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // Coordinates appear as Kotlin prints the doubles, 35.0 and 139.01. The gpx text is the
        // failure message.
        assertTrue(gpx, gpx.contains("lat=\"35.0\" lon=\"139.0\"") && gpx.contains("lat=\"35.0\" lon=\"139.01\""))
        assertTrue(gpx, gpx.contains("creator=\"jp.dordetia.nps 1.0\""))
    }

    @Test
    fun aRecordsGalleryListsEachPhotoOfItsDayOnce() {
        val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
        // Without READ_MEDIA_IMAGES the media rows would not be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val media = Robolectric.buildContentProvider(ContentUtilTest.FakeMediaStore::class.java).create("media").get()
        // 601 is dated by the store; 602 only by its Exif date, and was added to the phone that day
        media.rows += arrayOf<Any?>(601L, format.parse("2024:05:01 08:00:00")!!.time, null, photo("2024:05:01 08:00:00"))
        media.rows += arrayOf<Any?>(602L, null, format.parse("2024:05:01 18:00:00")!!.time / 1000, photo("2024:05:01 09:00:00"))
        val reloaded = CountDownLatch(1)
        // The Exif cache reload is asynchronous, and its success callback opens the latch.
        ContentUtil.reloadExifCache(app, { _, _ -> reloaded.countDown() }, { _, _ -> })
        assertTrue(reloaded.await(20, TimeUnit.SECONDS))
        // Noon of the same day, so both photos fall on the record's day.
        val id = offMain { MyDatabase.db.recordDao().insert(Record(name = "記録", createdAt = format.parse("2024:05:01 12:00:00")!!)).toInt() }

        val activity = Robolectric.buildActivity(RecordActivity::class.java,
            intentFor(RecordActivity::class.java).putExtra("RECORD_ID", id)).setup().get()
        fun gallery() = (activity.supportFragmentManager.fragments.firstOrNull { it is RecordDetailFragment } as RecordDetailFragment?)?.imageList
        idleUntil { (gallery()?.size ?: 0) >= 2 }
        // the store's rows are all read within this second
        val end = System.currentTimeMillis() + 1000
        idleUntil { System.currentTimeMillis() > end }
        // Exactly one entry per photo, in id order.
        assertEquals(listOf(601, 602).map { "content://media/internal/images/media/$it" }, gallery())
    }

    @Test
    fun aNewRecordIsRefusedWhileRecordingAndAskedForOtherwise() {
        // A recording in progress, under id 7.
        PreferenceHelper.recordingId = 7
        val activity = Robolectric.buildActivity(RecordActivity::class.java, intentFor(RecordActivity::class.java)).setup().get()
        val newButton = activity.findViewById<TextView>(R.id.createTextButton)!!

        newButton.performClick()
        // While recording, the new button does not close the screen.
        assertFalse(activity.isFinishing)

        PreferenceHelper.recordingId = null
        newButton.performClick()
        assertTrue(activity.isFinishing)
        // Otherwise the screen finishes and asks its caller for a new record through
        // CREATE_NEW_RECORD.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("CREATE_NEW_RECORD", false))
    }

    @Test
    fun editingAPlansRouteReturnsToTheMapUnlessItIsBeingNavigated() {
        val id = offMain {
            MyDatabase.db.planDao().insert(Plan(name = "計画", points = listOf(LatLng(35.0, 139.0), LatLng(35.1, 139.1))))
            MyDatabase.db.planDao().getAll().single().id!!
        }
        // Opens the plan with the given navigationing id, waits for its detail to load and presses
        // the route edit button.
        fun open(navigationingPlanId: Int) = Robolectric.buildActivity(PlanActivity::class.java, intentFor(PlanActivity::class.java)
            .putExtra("PLAN_ID", id).putExtra("NAVIGATIONING_PLAN_ID", navigationingPlanId)).setup().get().also { activity ->
            idleUntil { activity.findViewById<Button>(R.id.editPlanLineButton) != null }
            activity.findViewById<Button>(R.id.editPlanLineButton)!!.performClick()
        }

        // When the plan is the one being navigated, editing its route keeps the screen open.
        assertFalse(open(id).isFinishing)

        // Otherwise the screen finishes with the edit flag and the plan's id for the map.
        val result = shadowOf(open(-1)).resultIntent
        assertTrue(result.getBooleanExtra("PLAN_EDIT_LINE_RESULT_KEY", false))
        assertEquals(id, result.getIntExtra("PLAN_ID", -1))
    }

    @Test
    fun theMySpotsFoundBySearchAreSharedAsGpx() {
        offMain {
            EntityCache.loadMySpotList(true)
            // Two of the three names end in the same character, so a search can pick out exactly
            // those two.
            listOf("北港", "南港", "岬").forEach { EntityCache.insertMySpot(MySpot(name = it, latitude = 35.0, longitude = 139.0)) }
        }
        forgetFileProviderRoots()
        val activity = Robolectric.buildActivity(MySpotActivity::class.java,
            intentFor(MySpotActivity::class.java).putExtra("NAVIGATIONING_MY_SPOT_ID", -1)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Three spots give four adapter items, so the adapter holds one item besides the spots.
        // That is why the counts below are one above the matches.
        idleUntil { list.adapter!!.itemCount == 4 }

        // text that is no regular expression is searched as it stands
        activity.findViewById<EditText>(R.id.searchEditText)!!.setText("港(")
        idleUntil { list.adapter!!.itemCount == 1 }
        // the search is a regular expression on the name
        activity.findViewById<EditText>(R.id.searchEditText)!!.setText("^.港$")
        // "^.港$" matches the two-character names ending in 港, so 2 spots plus the extra item make
        // 3.
        idleUntil { list.adapter!!.itemCount == 3 }
        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_select, 0)
        // Select-all here covers only the filtered spots.
        activity.findViewById<ImageButton>(R.id.allSelectButton)!!.performClick()
        activity.findViewById<ImageButton>(R.id.shareButton)!!.performClick()

        // This share carries a single Uri, not a list.
        val uri = shadowOf(activity).nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val gpx = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // Only the two filtered spots are written to the GPX.
        assertTrue(gpx, gpx.contains("北港") && gpx.contains("南港") && !gpx.contains("岬"))
    }

    @Test
    fun aMySpotAddedByALongPressOnTheMapIsStoredUnderTheDateWhenLeftUnnamed() {
        // launch returns MainActivity once its map is up.
        val main = AppStart().launch()
        main.onMapLongClick(LatLng(35.3, 139.6))
        // The add dialog is tagged with its class's simple name.
        idleUntil { main.supportFragmentManager.findFragmentByTag(AddMyPointDialogFragment::class.java.simpleName) != null }
        val dialog = (main.supportFragmentManager.findFragmentByTag(AddMyPointDialogFragment::class.java.simpleName) as DialogFragment).dialog!!
        // Saves without typing a name.
        dialog.findViewById<Button>(R.id.saveButton)!!.performClick()
        idleUntil { !dialog.isShowing }

        val spot = offMain { MyDatabase.db.mySpotDao().getAll().single() }
        // An unnamed spot is named after its creation time in the default_mypoint_title_format
        // pattern.
        assertEquals(SimpleDateFormat(app.getString(R.string.default_mypoint_title_format)).format(spot.createdAt), spot.name)
        assertEquals(LatLng(35.3, 139.6), spot.latLng())
        // The new spot is added to EntityCache as well as to the database.
        assertTrue(EntityCache.mySpotList.any { it.id == spot.id })
    }
}
