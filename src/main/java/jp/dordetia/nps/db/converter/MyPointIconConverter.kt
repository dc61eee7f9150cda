/*
 * Stores a MySpotIcon as its integer value and rebuilds it with MySpotIcon.fromInt; null passes
 * through both ways.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import jp.dordetia.nps.map.MySpotIcon

class MyPointIconConverter {

    @TypeConverter
    fun fromInt(value: Int?): MySpotIcon? {
        return value?.let { MySpotIcon.fromInt(value) }
    }

    @TypeConverter
    fun toInt(mySpotIcon: MySpotIcon?): Int? {
        return mySpotIcon?.value
    }
}
