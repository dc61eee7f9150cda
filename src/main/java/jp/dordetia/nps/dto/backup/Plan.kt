/*
 * Holds one plan record as read from a backup and converts it into the database Plan entity
 * through convertTo.
 */
package jp.dordetia.nps.dto.backup

import java.util.Date
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor

// jsonデータ
data class Plan(val plan_id: Int,
                val plan_name: String,
                val memo: String,
                val route_color: String,        // ARGB文字列
                val route_line_type: String,
                val route_line_width: Double,
                val start_date: Long?,          // ミリ秒
                val end_date: Long?,            // ミリ秒
                val map_show: Boolean) {
    // DBのエンティティに変換
    fun convertTo(): jp.dordetia.nps.db.entity.Plan {
        // The triple is (color, alpha, hex of a colour outside the palette).
        val colorSet = MyColor.colorFromArgbString(route_color)
        // plan_id is not carried over, and createdAt is the current time rather than a value from
        // the backup. A null start or end date stays null instead of becoming a Date.
        return jp.dordetia.nps.db.entity.Plan(name = plan_name,
            memo = memo,
            visible = map_show,
            color = colorSet.first,
            colorAlpha = colorSet.second,
            unknownColor = colorSet.third,
            lineWidth = route_line_width.toFloat(),
            lineType = LineType.fromTextValue(route_line_type),
            departureAt = start_date?.run { Date(this) },
            arrivalAt = end_date?.run { Date(this) },
            createdAt = Date()
        )
    }
}
