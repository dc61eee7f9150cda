/*
 * Holds the four corner coordinates of a map area and formats them as one string through rangeStr.
 */
package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.geometry.LatLng

data class CornerLatLng(val lu: LatLng,
                        val ld: LatLng,
                        val ru: LatLng,
                        val rd: LatLng) {

    // Corners as micro-degree "lng,lat" pairs joined by "-": lu, ru, rd, ld
    fun rangeStr(): String {
        val constant= 1000000
        // Multiplying by a million and truncating with toInt turns 139.767125 into 139767125.
        return "${(lu.longitude * constant).toInt()},${(lu.latitude * constant).toInt()}-${(ru.longitude * constant).toInt()},${(ru.latitude * constant).toInt()}-${(rd.longitude * constant).toInt()},${(rd.latitude * constant).toInt()}-${(ld.longitude * constant).toInt()},${(ld.latitude * constant).toInt()}"
    }
}
