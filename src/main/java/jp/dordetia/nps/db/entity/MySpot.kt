/*
 * A Room entity for a user's map spot that Android can also parcel between components. Every field
 * is a table column except `selected`, which is kept out of the table but still written to the
 * parcel. The parcel constructor must read fields in the same order that `writeToParcel` writes
 * them. `colorARGB` resolves the spot's colour and applies `colorAlpha`, and `colorString` formats
 * that value as hex text.
 */
package jp.dordetia.nps.db.entity

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.core.graphics.ColorUtils
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon

@Entity
data class MySpot(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    var name: String = "",
    var latitude: Double,
    var longitude: Double,
    var memo: String = "",
    var visible: Boolean = true,
    var color: MyColor = MyColor.BLUE,
    var unknownColor: String? = null,
    var colorAlpha: Int = 255,
    var icon: MySpotIcon = MySpotIcon.FLAG,
    var createdAt: Date = Date(),

) : Parcelable {
    /**
     * `selected` is not stored in the database, but it is written last into the parcel.
     */
    @Ignore
    var selected: Boolean = false

    /**
     * Each read matches the write order in `writeToParcel`, so changing one order without the
     * other shifts values into the wrong fields. Null strings fall back to empty text.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString() ?: "",
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(MyColor::class.java.classLoader) ?: MyColor.BLUE,
        parcel.readString(),
        parcel.readInt(),
        parcel.readParcelable(MySpotIcon::class.java.classLoader) ?: MySpotIcon.FLAG,
        Date(parcel.readLong()),
    ) {
        // `selected` is read after the primary constructor's reads, matching its position as the
        // final write.
        selected = parcel.readByte() != 0.toByte()
    }

    fun latLng(): LatLng {
        return LatLng(latitude, longitude)
    }

    fun colorString(context: Context): String {
        // `%08x` gives eight lowercase hex digits with leading zeros, so opaque black becomes
        // "#ff000000".
        return String.format("#%08x", colorARGB(context))
    }

    fun colorARGB(context: Context): Int {
        // UNKNOWN colors carry their value as a color string instead of a resource
        val color = if(color == MyColor.UNKNOWN) {
            Color.parseColor(unknownColor)
        } else {
            context.getColor(color.resource!!)
        }
        // `colorAlpha` replaces the resolved colour's alpha, so 128 turns 0xFF0000FF into
        // 0x800000FF.
        return ColorUtils.setAlphaComponent(color, colorAlpha)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // `writeValue` keeps a null id for a spot that is not yet inserted, and `readValue`
        // restores it.
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(memo)
        parcel.writeByte(if (visible) 1 else 0)
        parcel.writeParcelable(color, flags)
        parcel.writeString(unknownColor)
        parcel.writeInt(colorAlpha)
        parcel.writeParcelable(icon, flags)
        parcel.writeLong(createdAt.time)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Spots are considered equal when their ids match
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is MySpot) return false
        // Two spots with null ids compare equal here.
        return id == other.id
    }

    /**
     * Copies every persisted field except `id`, so this instance keeps its identity, and
     * `selected` is left untouched.
     */
    fun update(mySpot: MySpot) {
        name = mySpot.name
        latitude = mySpot.latitude
        longitude = mySpot.longitude
        memo = mySpot.memo
        visible = mySpot.visible
        color = mySpot.color
        unknownColor = mySpot.unknownColor
        colorAlpha = mySpot.colorAlpha
        icon = mySpot.icon
        createdAt = mySpot.createdAt
    }

    companion object CREATOR : Parcelable.Creator<MySpot> {
        override fun createFromParcel(parcel: Parcel): MySpot {
            return MySpot(parcel)
        }

        override fun newArray(size: Int): Array<MySpot?> {
            return arrayOfNulls(size)
        }
    }
}
