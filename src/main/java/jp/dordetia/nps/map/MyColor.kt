/*
 * Defines a fixed palette of map colours and gives each one a stable integer code, a colour
 * resource and a pair of arrow and direction drawables. Incoming colour strings can be empty, a
 * plain name, an eight-digit hex ARGB value or a name ending in an underscore suffix. Each is
 * resolved to a palette entry plus an opacity, and a hex colour that matches no entry also yields
 * an RGB hex string. A parcel carries only the integer code, which fromInt turns back into an
 * entry.
 */
package jp.dordetia.nps.map

import android.os.Parcel
import android.os.Parcelable
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.R

@Suppress("EnumEntryName")
enum class MyColor(val value: Int) : Parcelable {
    RED(0),
    PINK(1),
    PURPLE(2),
    DEEP_PURPLE(3),
    INDIGO(4),
    BLUE(5),
    LIGHT_BLUE(6),
    CYAN(7),
    TEAL(8),
    GREEN(9),
    LIGHT_GREEN(10),
    LIME(11),
    YELLOW(12),
    AMBER(13),
    ORANGE(14),
    DEEP_ORANGE(15),
    BROWN(16),
    GREY(17),
    BLUE_GREY(18),
    BLACK(19),
    /**
     * UNKNOWN has no entry in either map, so resource and arrowResource return null for it, and
     * colors() leaves it out.
     */
    UNKNOWN(999);

    val resource: Int?
        get() = colorMap[this]
    /**
     * The first drawable of the pair is the arrow icon and the second is the direction icon.
     */
    val arrowResource: Pair<Int, Int>?
        get() = arrowDrawableMap[this]

    companion object {
        private val colorMap = mapOf(
            RED to R.color.color_picker_red,
            PINK to R.color.color_picker_pink,
            PURPLE to R.color.color_picker_purple,
            DEEP_PURPLE to R.color.color_picker_deep_purple,
            INDIGO to R.color.color_picker_indigo,
            BLUE to R.color.color_picker_blue,
            LIGHT_BLUE to R.color.color_picker_light_blue,
            CYAN to R.color.color_picker_cyan,
            TEAL to R.color.color_picker_teal,
            GREEN to R.color.color_picker_green,
            LIGHT_GREEN to R.color.color_picker_light_green,
            LIME to R.color.color_picker_lime,
            YELLOW to R.color.color_picker_yellow,
            AMBER to R.color.color_picker_amber,
            ORANGE to R.color.color_picker_orange,
            DEEP_ORANGE to R.color.color_picker_deep_orange,
            BROWN to R.color.color_picker_brown,
            GREY to R.color.color_picker_grey,
            BLUE_GREY to R.color.color_picker_blue_grey,
            BLACK to R.color.color_picker_black,
        )
        /**
         * mapOf keeps insertion order, so the list runs from RED to BLACK as declared.
         */
        fun colors() = colorMap.keys.toList()
        private val arrowDrawableMap = mapOf(
            RED to Pair(R.drawable.ic_arrow_red, R.drawable.ic_direction),
            PINK to Pair(R.drawable.ic_arrow_pink, R.drawable.ic_direction_pink),
            PURPLE to Pair(R.drawable.ic_arrow_purple, R.drawable.ic_direction_purple),
            DEEP_PURPLE to Pair(R.drawable.ic_arrow_deep_purple, R.drawable.ic_direction_deep_purple),
            INDIGO to Pair(R.drawable.ic_arrow_indigo, R.drawable.ic_direction_indigo),
            BLUE to Pair(R.drawable.ic_arrow_blue, R.drawable.ic_direction_blue),
            LIGHT_BLUE to Pair(R.drawable.ic_arrow_light_blue, R.drawable.ic_direction_light_blue),
            CYAN to Pair(R.drawable.ic_arrow_cyan, R.drawable.ic_direction_cyan),
            TEAL to Pair(R.drawable.ic_arrow_teal, R.drawable.ic_direction_teal),
            GREEN to Pair(R.drawable.ic_arrow_green, R.drawable.ic_direction_green),
            LIGHT_GREEN to Pair(R.drawable.ic_arrow_light_green, R.drawable.ic_direction_light_green),
            LIME to Pair(R.drawable.ic_arrow_lime, R.drawable.ic_direction_lime),
            YELLOW to Pair(R.drawable.ic_arrow_yellow, R.drawable.ic_direction_yellow),
            AMBER to Pair(R.drawable.ic_arrow_amber, R.drawable.ic_direction_amber),
            ORANGE to Pair(R.drawable.ic_arrow_orange, R.drawable.ic_direction_orange),
            DEEP_ORANGE to Pair(R.drawable.ic_arrow_deep_orange, R.drawable.ic_direction_deep_orange),
            BROWN to Pair(R.drawable.ic_arrow_brown, R.drawable.ic_direction_brown),
            GREY to Pair(R.drawable.ic_arrow_grey, R.drawable.ic_direction_grey),
            BLUE_GREY to Pair(R.drawable.ic_arrow_blue_grey, R.drawable.ic_direction_blue_grey),
            BLACK to Pair(R.drawable.ic_arrow_black, R.drawable.ic_direction_black),
        )
        /**
         * A code that no entry holds, such as -1 or 20, falls back to BLUE, while 999 gives
         * UNKNOWN.
         */
        fun fromInt(index: Int) = MyColor.values().firstOrNull { it.value == index } ?: MyColor.BLUE

        /**
         * Returns the palette entry, an opacity from 0 to 255, and a "#rrggbb" string only when a
         * hex colour matches no entry.
         */
        fun colorFromArgbString(argb: String): Triple<MyColor, Int, String?> {
            // The checks run in order. Only these exact lowercase names match. Any other string
            // that is not hex goes to the suffix rule, and a string with no underscore ends as
            // BLUE.
            return when {
                argb.isEmpty() -> Triple(BLUE, 0xff, null)
                (argb == "yellow") -> Triple(YELLOW, 0xff, null)
                (argb == "red") -> Triple(RED, 0xff, null)
                (argb == "blue") -> Triple(BLUE, 0xff, null)
                (argb == "pink") -> Triple(PINK, 0xff, null)
                (argb == "green") -> Triple(GREEN, 0xff, null)
                // matches() needs the whole string to fit, so anything longer than "#" plus eight
                // hex digits falls through to the suffix rule.
                argb.matches("^#[0-9a-fA-F]{8}".toRegex()) -> {
                    val color = android.graphics.Color.valueOf(android.graphics.Color.parseColor(argb))
                    // The colour is rebuilt fully opaque so that it can be compared with the
                    // palette resource colours while ignoring alpha.
                    val colorInt = android.graphics.Color.rgb(color.red(), color.green(), color.blue())
                    // The float alpha from 0 to 1 is scaled and truncated toward zero, so 0xff
                    // gives 255.
                    val opacity = (color.alpha() * 255).toInt()
                    // Compares with the resource colours resolved from the application context,
                    // and the first exact match wins.
                    val myColor = values().firstOrNull { it != UNKNOWN && it.resource != null && colorInt == MyApplication.applicationContext().getColor(it.resource!!) }
                    when (myColor) {
                        // Because colorInt is opaque, its hex form always starts with "ff", and
                        // substring(2) drops it. For example "#80123456" gives "ff123456", then
                        // "#123456", with opacity about 128.
                        null -> Triple(UNKNOWN, opacity, "#" + Integer.toHexString(colorInt).substring(2))
                        else -> Triple(myColor, opacity, null)
                    }
                }
                // Named colours carry a suffix such as "_re" or "_bl"
                else -> when ("_[^_]+$".toRegex().find(argb)?.value) {
                    "_r", "_re" -> Triple(RED, 0xff, null)
                    "_p", "_pk" -> Triple(PINK, 0xff, null)
                    "_pp" -> Triple(PURPLE, 0xff, null)
                    "_g", "_gr" -> Triple(GREEN, 0xff, null)
                    "_y", "_ye" -> Triple(YELLOW, 0xff, null)
                    "_or" -> Triple(ORANGE, 0xff, null)
                    "_bl" -> Triple(BLUE, 0xff, null)
                    "_be" -> Triple(BROWN, 0xff, null)
                    "_bg" -> Triple(CYAN, 0xff, null)
                    "_le" -> Triple(YELLOW, 0xff, null)
                    "_b" -> Triple(BLACK, 0xff, null)
                    "_gray" -> Triple(GREY, 0xff, null)
                    else -> Triple(BLUE, 0xff, null)
                }
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<MyColor> = object : Parcelable.Creator<MyColor> {
            override fun createFromParcel(parcel: Parcel): MyColor {
                // Reads the single int written by writeToParcel and maps it back through fromInt.
                return fromInt(parcel.readInt())
            }
            override fun newArray(size: Int): Array<MyColor?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the code is written, so both sides must share the same codes.
        parcel.writeInt(value)
    }

    /**
     * Returns 0 because the parcel holds only an int and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}
