/*
 * Stores a Date as its epoch-millisecond Long and rebuilds it from that Long; null passes through
 * both ways.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? {
        return date?.time
    }
}
