/*
 * Stores a LineType as its integer value and rebuilds it with LineType.fromInt; null passes
 * through both ways.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import jp.dordetia.nps.map.LineType

class LineTypeConverter {

    @TypeConverter
    fun fromInt(value: Int?): LineType? {
        return value?.let { LineType.fromInt(value) }
    }

    @TypeConverter
    fun toInt(lineType: LineType?): Int? {
        return lineType?.value
    }
}
