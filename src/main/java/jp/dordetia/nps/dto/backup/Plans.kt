/*
 * Parses the "plans" array of a backup file into Plan objects with org.json, after reading the
 * whole file into memory. The dates and map_show of each element are normalized before its Plan is
 * built. A JSONException anywhere, such as a missing required key, makes parseJson return null.
 * I/O failures are thrown to the caller.
 */
package jp.dordetia.nps.dto.backup

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

data class Plans(val plans: List<Plan>) {
    companion object {
        @Throws(IOException::class)
        fun parseJson(jsonFile: File): Plans? {
            val inputStream = FileReader(jsonFile)
            val bufferedReader = BufferedReader(inputStream)
            val json = bufferedReader.readText()
            try {
                // A missing "plans" key throws JSONException, so the result is null rather than an
                // empty list.
                val plans = JSONObject(json).getJSONArray("plans")
                return Plans((0 until plans.length()).map { i ->
                    val jsonObj = plans.getJSONObject(i)
                    val startDate = if (jsonObj.has("start_date")) {
                        // The value is read as seconds and scaled to milliseconds. For example,
                        // 1600000000 gives 1600000000000, which has 13 digits and is kept, while a
                        // millisecond input of 1600000000000 reaches 16 digits and is divided
                        // back.
                        val sd = (jsonObj.getDouble("start_date") * 1000).toLong()
                        if (sd == 0L) { // 0は無効な日付扱い
                            null
                        } else {
                            // 13桁を超える場合は元の値がミリ秒だったとみなして戻す
                            if (sd.toString().count() > 13) sd / 1000 else sd
                        }
                    }
                    else {
                        null
                    }
                    // Follows the same rule as start_date, so an absent or zero value yields null.
                    val endDate = if (jsonObj.has("end_date")) {
                        val sd = (jsonObj.getDouble("end_date") * 1000).toLong()
                        if (sd == 0L) { // 0は無効な日付扱い
                            null
                        } else {
                            // 13桁を超える場合は元の値がミリ秒だったとみなして戻す
                            if (sd.toString().count() > 13) sd / 1000 else sd
                        }
                    }
                    else {
                        null
                    }
                    // map_showはint(1か0)の場合も考慮
                    val mapShow = if (jsonObj.has("map_show")) {
                        // org.json keeps JSON integers as Int, so 1 or 0 land in the first branch.
                        // Any other type, such as a string or a fractional number, leaves the plan
                        // visible.
                        when (val v = jsonObj["map_show"]) {
                            is Int -> v == 1
                            is Boolean -> v
                            else -> true
                        }
                    }
                    else {
                        true
                    }

                    // These six keys are required. If any one is missing, JSONException is thrown
                    // and every plan in the file is discarded.
                    Plan(plan_id = jsonObj.getInt("plan_id"),
                        plan_name = jsonObj.getString("plan_name"),
                        memo = jsonObj.getString("memo"),
                        route_color = jsonObj.getString("route_color"),
                        route_line_type = jsonObj.getString("route_line_type"),
                        route_line_width = jsonObj.getDouble("route_line_width"),
                        start_date = startDate,
                        end_date = endDate,
                        map_show = mapShow)
                })
            } catch (e: JSONException) {
                // 不正なjsonの場合はnullを返す
                e.printStackTrace()
                return null
            } finally {
                inputStream.close()
                bufferedReader.close()
            }
        }
    }
}
