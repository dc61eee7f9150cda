package jp.dordetia.nps.dto.backup

import java.text.SimpleDateFormat
import java.util.Date

import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor

/**
 * バックアップの記録
 */
data class Record(
    val route_id: Int,
    val route_name: String,
    val memo: String,
    val route_color: String,
    val route_line_type: String,
    val route_line_width: Double,
    val start_date: String?,
    val end_date: String?,
    val map_show: Boolean,
    val meter: Double?
){
    /**
     * The id is passed as null for the new row. A null start_date becomes the current time, and a
     * null end_date falls back to start_date and then to now. createdAt always copies the start
     * date.
     */
    fun convertTo(): jp.dordetia.nps.db.entity.Record {
        val color = MyColor.colorFromArgbString(route_color)
        val format = "yyyy-MM-dd HH:mm:ss"
        // Strings not in this pattern make parse throw ParseException.
        val simpleDateFormat = SimpleDateFormat(format)
        return jp.dordetia.nps.db.entity.Record(
            null,
            route_name,
            memo,
            map_show,
            color.first,
            color.third,
            color.second,
            route_line_width.toFloat(),
            LineType.fromTextValue(route_line_type),
            startAt = if(start_date == null) Date() else simpleDateFormat.parse(start_date),
            endAt = if(end_date == null) {
                if(start_date!=null) simpleDateFormat.parse(start_date) else Date()
            } else simpleDateFormat.parse(end_date),
            createdAt = if (start_date == null) Date() else simpleDateFormat.parse(start_date)
        )
    }
}
