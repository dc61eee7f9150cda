/*
 * Streams a backup JSON file with Gson's JsonReader and collects the objects under the top-level
 * "records" key into RecordPoint values, skipping any other key. Each array element is read by
 * getRecordPoint, and elements missing a required field are dropped. The optional listener is told
 * the running number of route groups as they appear. Any exception while reading makes parseJson
 * return null, and the readers are closed in both cases.
 */
package jp.dordetia.nps.dto.backup

import android.util.Log

import com.google.gson.stream.JsonReader

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

data class RecordPoints(val records: List<RecordPoint>) {

    companion object {
        /**
         * The listener gets 1, 2, 3 and so on each time a point's route_id differs from the
         * previous point's, so a route whose points are split apart in the file is counted again.
         */
        fun parseJson(jsonFile: File, listener: (Int) -> Unit = {totalCount-> }): RecordPoints? {
            // A missing or unopenable file returns null before any parsing starts.
            val fileReader = try { FileReader(jsonFile) } catch (e: Exception) { e.printStackTrace(); return null }
            val bufferedReader = BufferedReader(fileReader)
            val reader = JsonReader(bufferedReader)
            return try {
                val pathArray = arrayListOf<RecordPoint>()
                reader.beginObject()
                while(reader.hasNext()){
                    val name: String = reader.nextName()
                    Log.d(RecordPoints::class.java.simpleName, name)
                    when(name){
                        "records"->{
                            reader.beginArray()
                            // Starting at -1 makes the first kept point count as a new group,
                            // unless its route_id is itself -1.
                            var tempId = -1
                            var totalCount = 0
                            while(reader.hasNext()){
                                getRecordPoint(reader)?.let {
                                    pathArray.add(it)
                                    if(tempId != it.route_id){
                                        tempId = it.route_id
                                        totalCount++
                                        listener(totalCount)
                                    }
                                }
                            }
                            reader.endArray()
                        }
                        else -> reader.skipValue()
                    }
                }
                RecordPoints(pathArray)
            } catch (e: Exception){
                e.printStackTrace()
                null
            }.also {
                fileReader.close()
                bufferedReader.close()
            }
        }

        private fun getRecordPoint(reader: JsonReader): RecordPoint? {
            reader.beginObject()

            var lat: Double? = null
            var lon: Double? = null
            // accuracy and speed default to 0.0 when their keys are absent, but the other four
            // fields are required.
            var accuracy = 0.0
            var speed = 0.0
            var routeId: Int? = null
            var recordTime: Long? = null

            while(reader.hasNext()){
                when(reader.nextName()){
                    "accuracy" -> accuracy = reader.nextDouble()
                    "lat" -> lat = reader.nextDouble()
                    "lon" -> lon = reader.nextDouble()
                    "route_id" -> routeId = reader.nextInt()
                    "speed" -> speed = reader.nextDouble()
                    "record_time" -> recordTime = (reader.nextDouble()*1000).toLong().let {
                        if(it.toString().length>13){
                            it/1000
                        } else  {
                            it
                        }
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // A point without route_id, record_time, lat or lon is logged and skipped, and parsing
            // goes on with the next element.
            if(routeId == null || recordTime == null || lat == null || lon == null)  {
                Log.d(RecordPoints::class.java.simpleName, "ri, rt, lat, lon not found")
                return null
            }

            return RecordPoint(routeId, lat, lon, recordTime, accuracy, speed)
        }
    }
}
