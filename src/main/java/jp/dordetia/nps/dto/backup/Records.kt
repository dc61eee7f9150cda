/*
 * Streams a backup JSON file and turns each object in the top-level "routes" array into a Record,
 * skipping any other key. getRoute reads one route object and tolerates loose value types for
 * memo, map_show and the dates by skipping values it can't read. Routes without route_id are
 * dropped. An unopenable file or any reading exception makes parseJson return null, and the
 * readers are closed after both success and failure.
 */
package jp.dordetia.nps.dto.backup

import android.util.Log

import com.google.gson.stream.JsonReader

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

data class Records(val routes: List<Record>) {

    companion object {
        /**
         * Returns null when the file can't be opened, and an empty list when "routes" is missing.
         */
        fun parseJson(jsonFile: File): Records? {
            val fileReader = try { FileReader(jsonFile) } catch (e: Exception) { e.printStackTrace(); return null }
            val bufferedReader = BufferedReader(fileReader)
            val reader = JsonReader(bufferedReader)
            return try {
                val spotArray = arrayListOf<Record>()
                reader.beginObject()
                while(reader.hasNext()){
                    val name: String = reader.nextName()
                    Log.d(Records::class.java.simpleName, name)
                    when(name){
                        "routes"->{
                            reader.beginArray()
                            while(reader.hasNext()){
                                getRoute(reader)?.let {
                                    spotArray.add(it)
                                }
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                Records(spotArray)
            } catch (e: Exception){
                e.printStackTrace()
                null
            }.also {
                fileReader.close()
                bufferedReader.close()
            }
        }

        private fun getRoute(reader: JsonReader): Record? {
            reader.beginObject()
            // When a key is absent, the defaults are: shown on the map, empty memo, color and line
            // type, and a line width of 3.0.
            var markerShow = true
            var memo = ""
            var routeColor = ""
            var routeLineType = ""
            var routeLineWidth = 3.0
            var routeId: Int? = null
            var routeName: String? = null
            // map_name is used only as the route name when route_name is absent, and an empty name
            // is used when both are absent.
            var mapName: String? = null
            var startDate: String? = null
            var endDate: String? = null
            while(reader.hasNext()){
                when(reader.nextName()){
                    "route_id" -> routeId = reader.nextInt()
                    "route_name" -> routeName = reader.nextString()
                    "map_name" -> mapName = reader.nextString()
                    "memo" -> try { memo = reader.nextString() } catch (e: IllegalStateException) { reader.skipValue() }
                    "map_show" -> try {
                        // A boolean is taken as is, then an integer is tried with 1 meaning true
                        // and any other number false. Anything else, such as JSON null, is skipped
                        // and leaves the default true.
                        markerShow = reader.nextBoolean()
                    } catch (e: IllegalStateException) {
                        try {
                            markerShow = reader.nextInt() == 1
                        } catch (e: IllegalStateException) {
                            reader.skipValue()
                        }
                    }
                    "route_color" -> routeColor = reader.nextString()
                    "route_line_type" -> routeLineType = reader.nextString()
                    "route_line_width" -> routeLineWidth = reader.nextDouble()
                    "start_date" -> try { startDate = reader.nextString()} catch (e: IllegalStateException) {  reader.skipValue() }
                    "end_date" -> try { endDate = reader.nextString()} catch (e: IllegalStateException) {  reader.skipValue() }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // route_id is the only field a route can't do without, so a route without it is logged
            // and left out of the list.
            if(routeId == null) {
                Log.d(MySpots::class.java.simpleName, "route_id not found")
                return null
            }
            // When only end_date is given, it also serves as the start date. Record.convertTo then
            // fills any remaining missing date from the start date or the current time.
            return Record(
                routeId,
                routeName ?: mapName ?: "",
                memo,
                routeColor,
                routeLineType,
                routeLineWidth,
                if(startDate == null && endDate != null) endDate else startDate,
                endDate,
                markerShow,
                null
            ).also {
                if(routeId == 17){
                    Log.d(jp.dordetia.nps.db.entity.Record::class.java.simpleName, "sd=$startDate")
                }
            }
        }
    }
}
