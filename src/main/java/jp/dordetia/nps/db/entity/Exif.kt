package jp.dordetia.nps.db.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "exifs")
data class Exif(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long? = null,
        @ColumnInfo(name = "created_on") var dateTime: Date? = null,
        @ColumnInfo(name = "uri") var uri: Uri? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as? Long,
            (parcel.readValue(Long::class.java.classLoader) as? Long)?.let { Date(it) },
            (parcel.readValue(String::class.java.classLoader) as? String)?.let { Uri.parse(it) }
    )

    /**
     * Writes id, time and uri in the same order the Parcel constructor reads them; writeValue also
     * records nulls, which the reader's safe casts turn back into null fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(dateTime?.time)
        parcel.writeValue(uri?.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Exif> {
        override fun createFromParcel(parcel: Parcel): Exif {
            return Exif(parcel)
        }

        override fun newArray(size: Int): Array<Exif?> {
            return arrayOfNulls(size)
        }
    }
}
