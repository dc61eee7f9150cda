/*
 * Holds one downloadable tile area by its z/x/y key, its south/north/east/west bounds and a JSON
 * string. It derives names and Mapbox LatLng corners from these values and crosses Android Parcels
 * through writeToParcel and CREATOR, which must keep the same field order.
 */
package jp.dordetia.nps.dto.map

import android.os.Parcel
import android.os.Parcelable
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * 地図のダウンロード可能エリア
 */
data class MapDownloadArea(
    var z: Int,
    var x: Int,
    var y: Int,
    var s: Double,
    var n: Double,
    var e: Double,
    var w: Double,
    var jsonString: String
) : Parcelable {
    /**
     * Joins the tile key with hyphens, so z=10, x=5, y=3 gives "10-5-3".
     */
    fun polygonName() = "$z-$x-$y"

    /**
     * Uses the same key joined by underscores, so the example above gives "10_5_3".
     */
    fun areaNameForSGuide() = "${z}_${x}_${y}"

    /**
     * Corners run south-west, south-east, north-east, north-west, so each point shares a side with
     * the next one.
     */
    fun latLngs() = listOf(
        LatLng(s, w),
        LatLng(s, e),
        LatLng(n, e),
        LatLng(n, w)
    )

    fun northEast() = LatLng(n, e)

    fun southWest() = LatLng(s, w)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(z)
        writeInt(x)
        writeInt(y)
        writeDouble(s)
        writeDouble(n)
        writeDouble(e)
        writeDouble(w)
        writeString(jsonString)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MapDownloadArea> {
            override fun createFromParcel(source: Parcel): MapDownloadArea {
                // A null JSON string is read back as empty.
                return MapDownloadArea(
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readDouble(),
                    source.readDouble(),
                    source.readDouble(),
                    source.readDouble(),
                    source.readString() ?: ""
                )
            }

            override fun newArray(size: Int): Array<MapDownloadArea?> {
                return arrayOfNulls(size)
            }
        }
    }
}
