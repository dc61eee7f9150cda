/*
 * Reads a spots backup file into a MySpots list, streaming it with Gson's JsonReader. parseJson
 * walks the top-level object, skips every key except "points", and hands each array element to
 * getPoint. getPoint reads one spot object and returns null when the spot lacks coordinates, so
 * that spot is dropped. Any exception while reading the content makes parseJson return null. A
 * file that cannot be opened throws from FileReader before the try.
 */
package jp.dordetia.nps.dto.backup

import android.util.Log
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

data class MySpots(val points: List<MySpot>) {
    companion object {
        @Throws(IOException::class)
        fun parseJson(jsonFile: File): MySpots? {
            Log.d(MySpots::class.simpleName, jsonFile.toString())
            val inputStream = FileReader(jsonFile)
            val bufferedReader = BufferedReader(inputStream)
            val reader = JsonReader(bufferedReader)
            try {
                var spots = ArrayList<MySpot>()
                // Json構造: {"points": [{...},{...}, ...]}
                // else部分のskipValue()で不要な値を無視する
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "points" -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                // getPoint consumes the whole element through endObject, which
                                // keeps the array loop aligned for the next hasNext check.
                                getPoint(reader)?.let { spots.add(it) }
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                return MySpots(spots)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            } finally {
                inputStream.close()
                bufferedReader.close()
            }
        }

        // map_showはboolean(true or false)だけでなくint(1か0)の場合も考慮
        @Throws(IOException::class)
        private fun getPoint(reader: JsonReader): MySpot? {
            // Keys may come in any order. A missing name, memo or icon field stays an empty
            // string, and a missing map_show stays true.
            reader.beginObject()
            var timestamp: Double? = null // Json:"created_at"
            var rDate: Double? = null     // Json:"r_date"
            var lat: Double? = null
            var lon: Double? = null
            var pointName = ""
            var memo = ""
            var icon_name = ""  // Json:"icon_name" アイコン名
            var icon_color = "" // Json:"icon_color" アイコン色
            var mapShow = true
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "point_name" -> pointName = reader.nextString()
                    "memo" -> {
                        // memoがnullの場合は空文字
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue()
                            memo = ""
                        } else {
                            memo = reader.nextString()
                        }
                    }
                    "lat" -> lat = reader.nextDouble()
                    "lon" -> lon = reader.nextDouble()
                    "icon_name" -> icon_name = reader.nextString()
                    "icon_color" -> icon_color = reader.nextString()
                    "r_date" -> rDate = reader.nextDouble()
                    "created_at" -> timestamp = reader.nextDouble() // 新規作成時間
                    "map_show" -> {
                        // When the value is not a boolean, nextBoolean throws without consuming
                        // it, so nextInt reads the same value; any integer other than 1 means
                        // hidden.
                        try {
                            mapShow = reader.nextBoolean()
                        } catch (e: IllegalStateException) {
                            try {
                                // intの場合(1か0)
                                mapShow = reader.nextInt() == 1
                            } catch (e: IllegalStateException) {
                                // Consumes the unreadable value so the loop can go on, leaving
                                // mapShow true.
                                reader.skipValue()
                            }
                        }
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // created_at wins over r_date; both are read as seconds, and the result is 0 when both
            // are missing.
            val createdAtMillis = ((timestamp ?: rDate ?: 0.0) * 1000).toLong()
            // 13桁を超える場合は元の値がミリ秒だったとみなして戻す
            val createdAtOrRDate = if (createdAtMillis.toString().length > 13) createdAtMillis / 1000 else createdAtMillis
            return if (lat != null && lon != null) {
                MySpot(pointName, memo, icon_name, icon_color, lat, lon, createdAtOrRDate, mapShow)
            } else {
                Log.d(MySpots::class.simpleName, "lat or lon not found")
                null
            }
        }
    }
}
