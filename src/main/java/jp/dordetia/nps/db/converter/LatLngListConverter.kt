/*
 * Stores a list of LatLng as one Gson JSON array string and parses it back into a list.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng
import java.lang.reflect.Type
import kotlin.collections.emptyList

class LatLngListConverter {

    /**
     * A NULL column reads as an empty list, never as null.
     */
    @TypeConverter
    fun fromJsonString(latLngsJson: String?): List<LatLng> {
        if (latLngsJson == null) return emptyList()
        val type: Type = object : TypeToken<List<LatLng>>() {}.type
        val gson = Gson()
        return gson.fromJson(latLngsJson, type)
    }

    @TypeConverter
    fun toJsonString(latLngList: List<LatLng>?): String {
        // A null list is written as the empty array [], so null and empty lists both read back as
        // an empty list.
        val list = latLngList ?: emptyList()
        val type: Type = object : TypeToken<List<LatLng>>() {}.type
        val gson = Gson()
        return gson.toJson(list, type)
    }
}
