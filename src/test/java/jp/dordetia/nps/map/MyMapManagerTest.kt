/*
 * Drives MyMapManager through the whole app started by startMap. Input arrives as real touch
 * events on the MapView, and location fixes arrive through the location manager shadow. Each test
 * reads the result back from the map: GeoJSON features by source id, layer visibility, layer and
 * source fields read by reflection, the bubbles the manager adds over the map, and the dialogs
 * MainActivity shows. Plans, records and my spots are written on a worker with offMain before the
 * matching reload call or before startMap. After each test, owned purchases are cleared and the
 * launched app is closed.
 */
package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.mapbox.geojson.LineString
import android.content.Intent
import com.android.billingclient.api.BillingClient
import android.view.View
import android.widget.TextView
import java.util.Date
import jp.dordetia.nps.ownPremium
import jp.dordetia.nps.AppStart
import jp.dordetia.nps.R
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.PointInquiryDialogFragment
import jp.dordetia.nps.fragment.PremiumRegistDialogFragment
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.offMain
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.helper.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyMapManagerTest {

    @After
    fun close() {
        BillingClient.Testing.setOwnedPurchases(emptyList())
        AppStart.closeLaunched()
    }

    @Test
    fun mapKeepsItsCameraLimitsAndFollowsTheLayerSettings() {
        val host = startMap()
        val map = host.manager.mapboxMap
        // The camera opens at the zoom of 10 that startMap stored.
        assertEquals(10.0, map.cameraPosition.zoom, 0.0)

        // the target stays inside the tile map's range
        map.cameraPosition = CameraPosition.Builder().target(LatLng(60.0, 170.0)).build()
        // A target of 60°N 170°E is held back to 46°N 154°E.
        assertEquals(LatLng(46.0, 154.0), map.cameraPosition.target)

        // unsubscribed, a zoom above 10.8 goes back to 10 with the registration dialog
        map.moveCamera(CameraUpdateFactory.zoomTo(12.0))
        // The zoom reset happens after the move, so the test polls for it.
        awaitUntil { map.cameraPosition.zoom == 10.0 }

        val style = host.style()
        assertEquals(Property.VISIBLE, style.getLayer("#S4#obstacle")!!.visibility.value)
        // The setting is read, changed and written back as a whole, so the preference stores the
        // change before toggleLayer reads it.
        PreferenceHelper.layerSetting = PreferenceHelper.layerSetting.apply { shougaibutu = false }
        host.manager.toggleLayer()
        // toggleLayer applies the setting synchronously: the obstacle layer is hidden and the
        // route boundary layer stays visible.
        assertEquals(Property.NONE, style.getLayer("#S4#obstacle")!!.visibility.value)
        assertEquals(Property.VISIBLE, style.getLayer("#BK#route-boundary")!!.visibility.value)
    }

    @Test
    fun locationPuckFollowsTheFixesAndTheCameraTracksIt() {
        val host = startMap()
        val component = host.manager.mapboxMap.locationComponent
        // The location permission granted in startMap lets the component be both activated and
        // enabled.
        assertTrue(component.isLocationComponentActivated && component.isLocationComponentEnabled)

        // locate first idles 2 s of looper time, then delivers a GPS fix with 5 m accuracy.
        host.locate(LatLng(35.2, 139.7))
        // The fix reaches the manager only after looper passes, so the test waits for the
        // latitude.
        awaitUntil { host.manager.currentLocation()?.latitude == 35.2 }
        assertEquals(LatLng(35.2, 139.7), host.manager.currentLocationLatLng())

        // The first toggle gives TRACKING and centres the camera on the fix at once. The second
        // gives TRACKING_GPS, which reports fit-centre.
        host.manager.toggleCameraMode()
        assertEquals(CameraMode.TRACKING, host.manager.cameraMode())
        assertEquals(LatLng(35.2, 139.7), host.manager.mapboxMap.cameraPosition.target)
        host.manager.toggleCameraMode()
        assertEquals(CameraMode.TRACKING_GPS, host.manager.cameraMode())
        assertTrue(host.manager.cameraModeIsFitCenter())
    }

    @Test
    fun longPressAddsNothingUntilTheSpotIsSavedThenItsBubbleActs() {
        val host = startMap()
        val at = LatLng(35.35, 139.82)
        // The finger is held for 1 s of looper time before release, which makes the gesture a long
        // press.
        host.longPress(at)
        awaitUntil { host.dialog(AddMyPointDialogFragment::class) != null }
        // The pressed position reaches the dialog's arguments within 1e-4° after the screen-to-map
        // conversion.
        assertEquals(at.latitude, host.dialog(AddMyPointDialogFragment::class)!!.requireArguments().getParcelable<LatLng>(AddMyPointDialogFragment.BUNDLE_KEY_LATLNG)!!.latitude, 1e-4)
        // Nothing is drawn for the press until a spot is saved.
        assertTrue(host.features(MyLayer("my-spot")).isEmpty())

        // the dialog saves the spot, then MainActivity reloads the source
        offMain { EntityCache.insertMySpot(MySpot(name = "釣り場", latitude = at.latitude, longitude = at.longitude)) }
        host.addNewMyPoint()
        awaitUntil { host.features(MyLayer("my-spot")).size == 1 }

        host.tap(at)
        // bubble throws while no visible child holds the id, so runCatching turns the lookup into
        // a poll.
        awaitUntil { runCatching { host.bubble(R.id.createdAtText) }.isSuccess }
        val bubble = host.bubble(R.id.createdAtText)
        assertEquals("釣り場", bubble.requireViewById<TextView>(R.id.nameText).text.toString())
        bubble.requireViewById<View>(R.id.editButton).performClick()
        // Edit starts an activity that carries the spot's id under MY_SPOT_ID.
        assertEquals(EntityCache.mySpotList.single().id, shadowOf(host).nextStartedActivity.getIntExtra("MY_SPOT_ID", 0))
        bubble.requireViewById<View>(R.id.shareButton).performClick()
        assertEquals(Intent.ACTION_SEND, shadowOf(host).nextStartedActivity.action)
        bubble.requireViewById<View>(R.id.rulerButton).performClick()
        // The ruler button makes the ruler layer visible.
        assertEquals(Property.VISIBLE, host.style().getLayer(MyLayer("ruler-info").layerId)!!.visibility.value)
    }

    @Test
    fun tappedSpotOfTheChartGetsItsSymbolAndBubble() {
        val host = startMap()
        // This tap lands on a chart spot. It gets one symbol feature with the image name marina
        // and a bubble with the guide button.
        host.tap(LatLng(35.28, 139.7))
        awaitUntil { host.features(MyLayer("spot-symbol")).size == 1 }
        assertEquals("marina", host.features(MyLayer("spot-symbol")).single().getStringProperty("image"))
        awaitUntil { runCatching { host.bubble(R.id.sGuideButton) }.isSuccess }
        val bubble = host.bubble(R.id.sGuideButton)
        assertEquals("北浜マリーナ", bubble.requireViewById<TextView>(R.id.nameText).text.toString())
        bubble.requireViewById<View>(R.id.sGuideButton).performClick()
        // the guide is for members: unpaid, MainActivity offers the registration
        awaitUntil { host.dialog(PremiumRegistDialogFragment::class) != null }
    }

    @Test
    fun planOfThreeTappedPointsSavesWithTheirCoordinatesAndDistance() {
        val host = startMap()
        // In plan mode each map tap adds a point, so the four taps below give four points.
        host.manager.setPlanMode(true)
        val points = listOf(LatLng(35.25, 139.62), LatLng(35.3, 139.66), LatLng(35.34, 139.62), LatLng(35.4, 139.66))
        points.forEach { host.tap(it) }
        // a tap on a point's delete marker removes it
        host.tap(points[3])
        // and a dragged pin moves its point
        host.drag(points[1], LatLng(35.3, 139.7))
        // These are the expected points after the edits: the fourth is removed and the second is
        // moved east to 139.7.
        val kept = listOf(points[0], LatLng(35.3, 139.7), points[2])
        // The total is computed with MapLocation and formatted with UnitConvertor, so the label
        // must match that text exactly.
        val distance = MapLocation.totalDistance(kept)
        assertEquals(UnitConvertor.distanceString(distance), host.contentMainBinding.planTotalDisstanceTextView.text.toString())
        assertEquals(View.VISIBLE, host.contentMainBinding.planSaveButton.visibility)

        var saved = false
        // The test polls until the callback sets saved.
        host.manager.savePlan("計画A") { saved = true }
        awaitUntil { saved }
        val plan = offMain { MyDatabase.db.planDao().getAll() }.single()
        assertEquals("計画A", plan.name)
        // Each stored point must lie within 0.01 of its expected one, and the total may differ by
        // at most 1.
        plan.points.forEachIndexed { i, p -> assertEquals(0f, MapLocation.distanceBetween(kept[i], p).distance, 0.01f) }
        assertEquals(distance, MapLocation.totalDistance(plan.points), 1f)
        awaitUntil { host.features(MyLayer("plan_line_normal")).size == 1 }
    }

    @Test
    fun navigationToAPlanPointStepsAndToAMySpotStopsOnArrival() {
        val host = startMap()
        val points = listOf(LatLng(35.25, 139.62), LatLng(35.3, 139.66), LatLng(35.34, 139.62))
        // The plan is written before reloadPlanSource, so the reload draws its line.
        offMain { MyDatabase.db.planDao().insert(Plan(name = "航路", points = points)) }
        host.manager.reloadPlanSource()
        awaitUntil { host.features(MyLayer("plan_line_normal")).size == 1 }
        // A current position is set before navigation starts.
        host.locate(LatLng(35.2, 139.8))

        // 35.275, 139.64 lies midway between the first two plan points (35.25 and 35.3, 139.62 and
        // 139.66), so the tap lands on the plan line and opens its bubble.
        host.tap(LatLng(35.275, 139.64))
        awaitUntil { runCatching { host.bubble(R.id.departureAtText) }.isSuccess }
        host.bubble(R.id.departureAtText).requireViewById<View>(R.id.navigationButton).performClick()
        // Navigation from the plan bubble targets the plan's first point. The prev button is
        // invisible and next is shown.
        assertEquals(points[0], host.manager.navigationStatus().navigationLatLng())
        val navigation = host.contentMainBinding.includedNavigationInfoLayout
        assertEquals(View.VISIBLE, host.contentMainBinding.navigationInfoLayout.visibility)
        assertEquals(View.INVISIBLE to View.VISIBLE, navigation.navigationPrevButton.visibility to navigation.navigationNextButton.visibility)
        // Stepping forward returns true to true, moves the target to the second point and draws
        // one navigation line.
        assertEquals(true to true, host.manager.navigationPositionChange(prev = false, next = true))
        assertEquals(points[1], host.manager.navigationStatus().navigationLatLng())
        assertEquals(1, host.features(MyLayer("navigation-line")).size)
        host.manager.navigationCancel()
        // navigationCancel clears the navigation line.
        assertTrue(host.features(MyLayer("navigation-line")).isEmpty())

        val spot = LatLng(35.22, 139.8)
        offMain { EntityCache.insertMySpot(MySpot(name = "港", latitude = spot.latitude, longitude = spot.longitude)) }
        host.manager.reloadMySpotSource()
        awaitUntil { host.features(MyLayer("my-spot")).size == 1 }
        host.tap(spot)
        awaitUntil { runCatching { host.bubble(R.id.createdAtText) }.isSuccess }
        host.bubble(R.id.createdAtText).requireViewById<View>(R.id.navigationButton).performClick()
        assertEquals(spot, host.manager.navigationStatus().navigationLatLng())
        assertEquals(View.VISIBLE, host.contentMainBinding.navigationInfoLayout.visibility)
        // A fix 0.00003° north of the spot, about 3 m, counts as arrival and hides the navigation
        // panel.
        host.locate(LatLng(35.22003, 139.8))
        awaitUntil { host.contentMainBinding.navigationInfoLayout.visibility == View.GONE }
    }

    @Test
    fun recordLinesAndTheLiveRecordingLineComeFromTheDatabase() {
        // The record is written before startMap, so the manager draws it when the map starts.
        val recordId = offMain {
            val id = MyDatabase.db.recordDao().insert(Record(name = "記録")).toInt()
            MyDatabase.db.recordPointDao().insertAll(listOf(
                RecordPoint(recordId = id, point = LatLng(35.2, 139.7), speed = 1f, accuracy = 5f, createdAt = Date()),
                RecordPoint(recordId = id, point = LatLng(35.21, 139.72), speed = 1f, accuracy = 5f, createdAt = Date())))
            id
        }
        val host = startMap()
        awaitUntil { host.features(MyLayer("record_line_normal")).size == 1 }
        // The record's line feature carries the record's id as record_id.
        assertEquals(recordId, host.features(MyLayer("record_line_normal")).single().getNumberProperty("record_id").toInt())

        val recordingId = offMain {
            val id = MyDatabase.db.recordDao().insert(Record(name = "記録中")).toInt()
            // Three points, 0.01° apart in longitude.
            MyDatabase.db.recordPointDao().insertAll((0..2).map {
                RecordPoint(recordId = id, point = LatLng(35.3, 139.8 + it * 0.01), speed = 1f, accuracy = 5f, createdAt = Date())
            })
            id
        }
        // updateRecording draws the live line for this record, with one coordinate per stored
        // point, three here.
        host.manager.updateRecording(true, recordingId)
        awaitUntil { host.features(MyMapManager.LAYER_CURRENT_RECORDING_LINE).size == 1 }
        assertEquals(3, (host.features(MyMapManager.LAYER_CURRENT_RECORDING_LINE).single().geometry() as LineString).coordinates().size)
        awaitUntil { host.style().getLayer(MyMapManager.LAYER_CURRENT_RECORDING_LINE.layerId)!!.visibility.value == Property.VISIBLE }
    }

    @Test
    fun rulerSpansTwoPointsAndPointInquiryReportsTheTappedFeatures() {
        val host = startMap()
        var shown: Boolean? = null
        // With null, the callback runs synchronously and reports true for the first toggle. The
        // ruler source then holds two features.
        host.manager.toggleRulerLayer(null) { shown = it }
        assertEquals(true, shown)
        val rulerFeatures = host.features(MyLayer("ruler-info"))
        assertEquals(2, rulerFeatures.size)
        assertEquals(Property.VISIBLE, host.style().getLayer(MyLayer("ruler-info").layerId)!!.visibility.value)

        // In point inquiry mode, a tap puts the texts of the features under it into the dialog's
        // arguments, one string per feature.
        host.manager.setPointInquiryMode(true)
        host.tap(LatLng(35.26, 139.76))
        awaitUntil { host.dialog(PointInquiryDialogFragment::class) != null }
        val inquiries = host.dialog(PointInquiryDialogFragment::class)!!.requireArguments()
        assertEquals(listOf("沈船\n水深: 8.5m\n"), inquiries.getStringArrayList(PointInquiryDialogFragment.BUNDLE_KEY_POINT_INQUIRIES))
    }

    @Test
    fun aisShipsTidalCurrentsAndWeatherFollowTheirData() {
        // AIS is for members
        ownPremium()
        val host = startMap()
        // Coordinates are integers scaled by 1e6, so 35300000 is 35.3°, which is where the tap
        // below finds the first ship.
        host.manager.updateAis(JSONArray("""[
            {"lat": 35300000, "lon": 139800000, "mmsi": 431000001, "name": "第一丸", "hdg": 9000},
            {"lat": 35310000, "lon": 139810000, "mmsi": 43100000, "name": "短い"},
            {"lat": 35320000, "lon": 139820000, "mmsi": 994310001, "name": "基地局"}]"""))
        // Only the first entry becomes a shipfinder feature; the other two are not drawn.
        assertEquals(listOf("第一丸"), host.features("shipfinder").map { it.getStringProperty("name") })
        host.tap(LatLng(35.3, 139.8))
        awaitUntil { runCatching { host.bubble(R.id.mmsiTextView) }.isSuccess }
        assertEquals("431000001", host.bubble(R.id.mmsiTextView).requireViewById<TextView>(R.id.mmsiTextView).text.toString())

        // The time string ends up inside the tidal layer's icon-image value. Layer has no getter
        // for its properties, so field reads them by reflection.
        host.manager.updateTidalTime("2026121609")
        val tidal = host.style().getLayer("#tidal#tidal-current")!!
        val tidalProperties = tidal.field<Map<String, PropertyValue<*>>>("properties", Layer::class.java)
        assertTrue(tidalProperties["icon-image"]!!.value.toString().contains("speed-2026121609"))

        // windSpeed is turned on before the update so the raster layer is shown.
        PreferenceHelper.layerSetting = PreferenceHelper.layerSetting.apply { windSpeed = true }
        host.manager.updateWindSpeedSource(1765875600)
        val layers = host.style().layers.map { it.id }
        val weather = MyLayer("weather-wind-speed").layerId
        // The wind raster layer sits directly below the #weather layer in the style's layer order.
        assertEquals(layers.indexOf("#weather") - 1, layers.indexOf(weather))
        val raster = host.style().getLayer(weather) as RasterLayer
        assertEquals(Property.VISIBLE, raster.visibility.value)
        // The tile URL template carries the epoch time that was passed to updateWindSpeedSource.
        val tileSet = host.style().getSourceAs<RasterSource>(raster.sourceId)!!.field<TileSet>("tileSet")
        assertEquals("https://tiles.example/weather-tile/wd/1765875600/{z}/{x}/{y}.png", tileSet.field<Array<String>>("tiles").single())
    }
}
