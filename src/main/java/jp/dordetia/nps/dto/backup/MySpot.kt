/*
 * Holds one my-point entry as stored in a backup, with a color string and an icon name as plain
 * text, and converts it into the database MySpot entity.
 */
package jp.dordetia.nps.dto.backup

import java.util.Date
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon

data class MySpot(
        val point_name: String,
        val memo: String,
        val icon_name: String,
        val icon_color: String,
        val lat: Double,
        val lon: Double,
        val r_date: Long,
        val map_show: Boolean) {

    /**
     * The ARGB string is split into a Triple whose parts are passed as first, third, then second.
     * The entity id is null, and r_date becomes a Date as epoch milliseconds.
     */
    fun convertTo(): jp.dordetia.nps.db.entity.MySpot {
        val triple = MyColor.colorFromArgbString(this.icon_color)
        return jp.dordetia.nps.db.entity.MySpot(null, this.point_name, this.lat, this.lon, this.memo, this.map_show, triple.first, triple.third, triple.second, MySpotIcon.fromTextValue(this.icon_name), Date(r_date))
    }

}
