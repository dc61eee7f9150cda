package jp.dordetia.nps.db.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A route of the Marintik catalogue. isNew stays true until the route is opened, and createdAt is
 * in epoch milliseconds because the sub database has no type converters.
 */
@Entity
data class Marintik(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    var title: String,
    var description: String?,
    var image: String?,
    var imagehash: String?,
    var url: String?,
    var hash: String?,
    var isNew: Boolean = true,
    var createdAt: Long = System.currentTimeMillis()
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(image)
        parcel.writeString(imagehash)
        parcel.writeString(url)
        parcel.writeString(hash)
        parcel.writeByte(if (isNew) 1 else 0)
        parcel.writeLong(createdAt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Marintik> {
        override fun createFromParcel(parcel: Parcel): Marintik {
            return Marintik(parcel)
        }

        override fun newArray(size: Int): Array<Marintik?> {
            return arrayOfNulls(size)
        }
    }
}
