package jp.dordetia.nps

import com.mapbox.mapboxsdk.geometry.LatLng

object Constants {
    /** The south-west and north-east corners of the tile map's range (the seas around Japan). */
    val TILE_MAP_MIN_LL = LatLng(20.0, 122.0)
    val TILE_MAP_MAX_LL = LatLng(46.0, 154.0)

    /** Milliseconds between AIS ship position updates. */
    const val SHIP_POSITION_UPDATE_INTERVAL = 30_000L
}
