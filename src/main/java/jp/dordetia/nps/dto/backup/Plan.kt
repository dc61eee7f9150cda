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
        // The triple is used as first to color, second to colorValue and third to alpha.
        val colorSet = MyColor.colorFromArgbString(route_color)
        return jp.dordetia.nps.db.entity.Plan(plan_name = plan_name,
            memo = memo,
            mapShow = map_show,
            color = colorSet.first,
            alpha = colorSet.third,
            colorValue = colorSet.second,
            rootLineWidth = route_line_width.toFloat(),
            lineType = LineType.fromTextValue(route_line_type),
            startDate = start_date?.run { Date(this) },
            endDate = end_date?.run { Date(this) },
            createdAt = Date()
        )
    }
}
