/*
 * Carries a snapshot of the map download service: polygon names grouped by state, progress values,
 * the thread count and three flags, all sent through Android Parcels. The private Parcel
 * constructor reads the fields in exactly the order that writeToParcel writes them, so the two
 * must change together. Because the fields are arrays, the data class's generated equals and
 * hashCode compare array references, not contents.
 */
package jp.dordetia.nps.dto.map

import android.os.Parcel
import android.os.Parcelable

/**
 * 実行中のサービスの実行状態
 */
@Suppress("ArrayInDataClass")
data class MapDownloadServiceStatus(
    var downloadingPolygonNames: Array<String>,
    var downloadingProgress: IntArray,
    var downloadedPolygonNames: Array<String>,
    var remainingPolygonNames: Array<String>,
    var downloadErrorPolygonNames: Array<String>,
    var deletedPolygonNames: Array<String>,
    var threadCount: Int,
    var downloading: Boolean,
    var deleting: Boolean,
    var downloadFinished: Boolean
) : Parcelable {
    /**
     * Any array that comes back null is replaced by an empty one.
     */
    private constructor(source: Parcel) : this(
        source.createStringArray() ?: arrayOf(),
        source.createIntArray() ?: intArrayOf(),
        source.createStringArray() ?: arrayOf(),
        source.createStringArray() ?: arrayOf(),
        source.createStringArray() ?: arrayOf(),
        source.createStringArray() ?: arrayOf(),
        source.readInt(),
        source.readInt() == 1,
        source.readInt() == 1,
        source.readInt() == 1
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeStringArray(downloadingPolygonNames)
        writeIntArray(downloadingProgress)
        writeStringArray(downloadedPolygonNames)
        writeStringArray(remainingPolygonNames)
        writeStringArray(downloadErrorPolygonNames)
        writeStringArray(deletedPolygonNames)
        writeInt(threadCount)
        // Booleans travel as 1 or 0, and the reader treats only 1 as true.
        writeInt(if (downloading) 1 else 0)
        writeInt(if (deleting) 1 else 0)
        writeInt(if (downloadFinished) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MapDownloadServiceStatus> {
            override fun createFromParcel(source: Parcel): MapDownloadServiceStatus {
                // Reading is delegated to the private constructor.
                return MapDownloadServiceStatus(source)
            }

            override fun newArray(size: Int): Array<MapDownloadServiceStatus?> {
                return arrayOfNulls(size)
            }
        }
    }
}
