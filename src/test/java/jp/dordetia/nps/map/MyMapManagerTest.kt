package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.Property
import jp.dordetia.nps.helper.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyMapManagerTest {

    @Test
    fun mapKeepsItsCameraLimitsAndFollowsTheLayerSettings() {
        val host = startMap()
        val map = host.manager.mapboxMap
        assertEquals(10.0, map.cameraPosition.zoom, 0.0)

        // the target stays inside the tile map's range
        map.cameraPosition = CameraPosition.Builder().target(LatLng(60.0, 170.0)).build()
        assertEquals(LatLng(46.0, 154.0), map.cameraPosition.target)

        // unsubscribed, a zoom above 10.8 goes back to 10 with the registration dialog
        map.moveCamera(CameraUpdateFactory.zoomTo(12.0))
        awaitUntil { map.cameraPosition.zoom == 10.0 }

        val style = host.style()
        assertEquals(Property.VISIBLE, style.getLayer("#S4#obstacle")!!.visibility.value)
        PreferenceHelper.layerSetting = PreferenceHelper.layerSetting.apply { shougaibutu = false }
        host.manager.toggleLayer()
        assertEquals(Property.NONE, style.getLayer("#S4#obstacle")!!.visibility.value)
        assertEquals(Property.VISIBLE, style.getLayer("#BK#route-boundary")!!.visibility.value)
    }
}
