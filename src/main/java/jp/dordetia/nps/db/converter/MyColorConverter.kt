/*
 * Stores a MyColor as its integer value and rebuilds it with MyColor.fromInt; null passes through
 * both ways.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import jp.dordetia.nps.map.MyColor

class MyColorConverter {

    @TypeConverter
    fun fromInt(value: Int?): MyColor? {
        return value?.let { MyColor.fromInt(value) }
    }

    @TypeConverter
    fun toInt(myColor: MyColor?): Int? {
        return myColor?.value
    }
}
