/*
 * Defines a Room entity for one recorded track, holding its name, timing, distance and drawing
 * style. It also implements Parcelable so it can be passed between Android components. Persisted
 * columns come from the constructor, while the @Ignore fields live only in memory, and of those
 * only selected is carried through a parcel. writeToParcel and the parcel constructor must keep
 * the same field order. The color and date helpers use a Context to turn stored values into
 * display strings.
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
import java.text.SimpleDateFormat
import java.util.Date
import jp.dordetia.nps.R
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor

@Entity
data class Record(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    var name: String = "",
    var memo: String = "",
    var visible: Boolean = true,
    var color: MyColor = MyColor.RED,
    var unknownColor: String? = null,
    var colorAlpha: Int = 255,
    var lineWidth: Float = 3.0f,
    var lineType: LineType = LineType.NORMAL,
    var imageUrl: String? = null,
    var ignoreImageUrls: List<String> = listOf(),
    var startAt: Date = Date(),
    var endAt: Date = Date(),
    var distance: Float = 0.0f,
    var createdAt: Date = Date()
) : Parcelable {
    @Ignore
    var standardPoint: RecordPoint? = null

    @Ignore
    var selected: Boolean = false

    @Ignore
    val recordPoints: MutableList<RecordPoint> = mutableListOf()

    /**
     * Reads values in exactly the order writeToParcel writes them, so adding or reordering a field
     * on one side without the other shifts every later value.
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
        parcel.readString(),
        parcel.createStringArrayList() as MutableList<String>? ?: emptyList(),
        Date(parcel.readLong()),
        Date(parcel.readLong()),
        parcel.readFloat(),
        Date(parcel.readLong())
    ) {
        // Read after the constructor arguments because it is written last; standardPoint and
        // recordPoints are not parcelled, so they come back null and empty.
        selected = parcel.readByte() != 0.toByte()
    }

    /**
     * Formats as eight lowercase hex digits with alpha first, so opaque red 0xFFFF0000 gives
     * #ffff0000.
     */
    fun colorString(context: Context): String = String.format("#%08x", colorARGB(context))

    /**
     * Takes the RGB from unknownColor, parsed as a color string, when color is UNKNOWN, and
     * otherwise from color's resource; it then replaces the alpha with colorAlpha, which must be 0
     * to 255.
     */
    fun colorARGB(context: Context): Int {
        return ColorUtils.setAlphaComponent(
            if (color == MyColor.UNKNOWN) Color.parseColor(
                unknownColor
            )
            else context.getColor(color.resource!!), colorAlpha
        )
    }

    fun startAtText(context: Context): String {
        // Each call builds a new formatter from the localized pattern resource.
        return SimpleDateFormat(context.getString(R.string.datetime_at_format)).format(startAt)
    }

    fun endAtText(context: Context): String {
        return SimpleDateFormat(context.getString(R.string.datetime_at_format)).format(endAt)
    }

    fun createdAtText(context: Context): String {
        return SimpleDateFormat(context.getString(R.string.datetime_at_format)).format(createdAt)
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
        parcel.writeString(imageUrl)
        parcel.writeStringList(ignoreImageUrls)
        parcel.writeLong(startAt.time)
        parcel.writeLong(endAt.time)
        parcel.writeFloat(distance)
        parcel.writeLong(createdAt.time)
        parcel.writeByte(if (selected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Record> {
        override fun createFromParcel(parcel: Parcel): Record {
            return Record(parcel)
        }

        override fun newArray(size: Int): Array<Record?> {
            return arrayOfNulls(size)
        }
    }
}
