/*
 * Keeps an Android view pinned over a map coordinate by converting the LatLng to screen pixels
 * through the map Projection. It moves the view on each of its layout passes and whenever
 * setLatLng changes the coordinate.
 */
package jp.dordetia.nps.map

import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Projection

class MarkerView(private var latLng: LatLng, val view: View, val heightOffset: Int = 80) {
    private var projection: Projection?= null

    init {
        view.viewTreeObserver.addOnGlobalLayoutListener {
            update()
        }
    }

    fun setLatLng(latLng: LatLng): Unit { this.latLng = latLng; update() }
    fun setProjection(projection: Projection?) {
        this.projection = projection
    }

    // Places the view horizontally centred, heightOffset pixels above the map point
    fun update() {
        // A view that has not been measured is skipped; the layout listener calls update again
        // once it has a size.
        if(view.width == 0 || view.height == 0) { return }
        val point = projection!!.toScreenLocation(latLng)
        view.x = point.x - (view.width / 2)
        // With point.y 500, a view height of 40 and an offset of 80, the top lands at 380, so the
        // bottom sits 80 px above the point.
        view.y = point.y - (view.height + heightOffset)
    }
}
