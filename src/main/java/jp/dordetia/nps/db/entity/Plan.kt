/*
 * Holds one plan as a Room entity: its name, memo, visibility, drawing style, list of map points
 * and optional departure and arrival times. It is also Parcelable, so a plan can be passed between
 * Android components. colorARGB builds the line colour with colorAlpha applied, and colorString
 * turns that colour into hex text. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The selected flag is excluded from the database but still travels in
 * the parcel, as the last field.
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
import java.util.ArrayList
import java.util.Date
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.util.Util

@Entity
data class Plan (
        @PrimaryKey(autoGenerate = true) val id: Int? = null,
        var name: String = "",
        var memo: String = "",
        var visible: Boolean = true,
        var color: MyColor = MyColor.RED,
        var unknownColor: String? = null,
        var colorAlpha: Int = 255,
        var lineWidth: Float = 3f,
        var lineType: LineType = LineType.NORMAL,
        var points: List<LatLng> = ArrayList(),
        var departureAt: Date? = null,
        var arrivalAt: Date? = null,
        var createdAt: Date = Date(),
): Parcelable {
    @Ignore
    var selected = false

    fun colorString(context: Context): String {
        // Eight zero-padded hex digits in AARRGGBB order, e.g. 0x80FF0000 becomes "#80ff0000".
        return String.format("#%08x", colorARGB(context))
    }

    // Custom colours are parsed from unknownColor; others come from the colour resource
    fun colorARGB(context: Context): Int {
        val colorInt: Int =
                if (this.color == MyColor.UNKNOWN) Color.parseColor(unknownColor)
                else this.color.resource!!.let {
                    context.getColor(it)
                }
        // Replaces any alpha in the colour, e.g. colorAlpha 128 on 0xFFFF0000 gives 0x80FF0000.
        return ColorUtils.setAlphaComponent(colorInt, colorAlpha)
    }

    /**
     * Read order mirrors writeToParcel field for field; changing one without the other shifts
     * every later value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(MyColor::class.java.classLoader) ?: MyColor.RED,
            parcel.readString(),
            parcel.readInt(),
            parcel.readFloat(),
            parcel.readParcelable(LineType::class.java.classLoader) ?: LineType.NORMAL,
            parcel.createTypedArrayList(LatLng.CREATOR) ?: ArrayList(),
            Util.getDateFromLong(parcel.readLong()),
            Util.getDateFromLong(parcel.readLong()),
            Date(parcel.readLong()),
    ) {
        // selected is not a constructor parameter, so it is read after the delegated call,
        // matching its last place in writeToParcel.
        selected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(memo)
        parcel.writeByte(if (visible) 1 else 0)
        parcel.writeParcelable(color, flags)
        parcel.writeString(unknownColor)
        parcel.writeInt(colorAlpha)
        parcel.writeFloat(lineWidth)
        parcel.writeParcelable(lineType, flags)
        parcel.writeTypedList(points)
        // A null date is written as -1 because writeLong cannot carry null.
        parcel.writeLong(departureAt?.time ?: -1)
        parcel.writeLong(arrivalAt?.time ?: -1)
        parcel.writeLong(createdAt.time)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Plan> {
        override fun createFromParcel(parcel: Parcel): Plan {
            return Plan(parcel)
        }

        override fun newArray(size: Int): Array<Plan?> {
            return arrayOfNulls(size)
        }
    }
}
