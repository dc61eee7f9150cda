/*
 * Lists line styles for map drawing and converts each one between a numeric value, a JSON text
 * name, a dash array and a localized label. Parcelling writes value, and CREATOR reads it back as
 * an index into values(); each constant's value equals its declaration position. toString resolves
 * a string resource through the application context, so printing a LineType gives the localized
 * label, not the constant name.
 */
package jp.dordetia.nps.map

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.R

enum class LineType(val value: Int): Parcelable {
    NORMAL(0),
    DOTTED(1),
    DASHED(2),
    ONE_POINT_DASSHED(3),
    TWO_POINT_DASSHED(4);

    constructor(parcel: Parcel) : this(parcel.readInt())

    companion object {
        fun lineTypes(): List<LineType> {
            // Same order as the declared constants. fromDashPatternString returns the first match
            // in this list.
            return listOf(NORMAL, DOTTED, DASHED, ONE_POINT_DASSHED, TWO_POINT_DASSHED)
        }

        @JvmField final val CREATOR: Parcelable.Creator<LineType> = object: Parcelable.Creator<LineType> {
            override fun createFromParcel(parcel: Parcel): LineType {
                return LineType.values()[parcel.readInt()]
            }
            override fun newArray(size: Int): Array<LineType?> {
                return arrayOfNulls(size)
            }
        }

        fun fromInt(int: Int): LineType {
            // Unknown numbers fall back to NORMAL instead of failing; for example, fromInt(7)
            // gives NORMAL.
            return LineType.values().firstOrNull { it.value == int } ?: NORMAL
        }

        fun fromTextValue(textValue: String): LineType {
            // Reverse of getTextValueForJson. Any unrecognized name, including one in different
            // letter case, maps to NORMAL.
            return when(textValue) {
                "Straight" -> NORMAL
                "Dotted" -> DOTTED
                "Dashed" -> DASHED
                "DashedTwoDotted" -> ONE_POINT_DASSHED
                "DashedThreeDotted" -> TWO_POINT_DASSHED
                else -> NORMAL
            }
        }

        fun fromDashPatternString(str: String): LineType? {
            // Pieces that do not parse as floats are dropped, and the rest are joined again in
            // Float's own format. So "1.5,2" becomes "1.5,2.0" and matches DASHED, while a string
            // that matches no pattern returns null.
            val arr = str.split(",").mapNotNull { it.toFloatOrNull() }.joinToString(",")
            return lineTypes().find { it.getLineDashArray().joinToString(",") == arr }
        }
    }

    @StringRes
    private fun getStringResource(): Int {
        return when(this) {
            LineType.NORMAL -> R.string.line_type_normal
            LineType.DOTTED -> R.string.line_type_dotted
            LineType.DASHED -> R.string.line_type_dashed
            LineType.ONE_POINT_DASSHED -> R.string.line_type_one_point_dashed
            LineType.TWO_POINT_DASSHED -> R.string.line_type_two_point_dashed
        }
    }

    fun getTextValueForJson() : String {
        return when(this) {
            LineType.NORMAL -> "Straight"
            LineType.DOTTED -> "Dotted"
            LineType.DASHED -> "Dashed"
            LineType.ONE_POINT_DASSHED -> "DashedTwoDotted"
            LineType.TWO_POINT_DASSHED -> "DashedThreeDotted"
        }
    }

    /**
     * Each type has a different array, so fromDashPatternString's string comparison finds at most
     * one type.
     */
    fun getLineDashArray() : Array<Float> {
        return when(this) {
            LineType.NORMAL -> arrayOf(1.5f)
            LineType.DOTTED -> arrayOf(0.2f, 2.0f)
            LineType.DASHED -> arrayOf(1.5f, 2.0f)
            LineType.ONE_POINT_DASSHED -> arrayOf(1.5f, 2.0f, 0.1f, 2.0f)
            LineType.TWO_POINT_DASSHED -> arrayOf(1.5f, 2.0f, 0.1f, 2.0f, 0.1f, 2.0f)
        }
    }

    override fun toString(): String {
       // Looks up the application context on every call, so it depends on MyApplication being
       // available.
       return MyApplication.applicationContext().getString(getStringResource())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only value is written; CREATOR reads it back as an index into values().
        parcel.writeInt(value)
    }
}
