/*
 * Stores a single LatLng as Gson JSON text and parses it back. Both directions build a fresh Gson
 * on every call.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng
import java.lang.reflect.Type

class LatLngConverter {

    @TypeConverter
    fun fromJsonString(latLngsJson: String?): LatLng? {
        if (latLngsJson == null) return null
        val type: Type = object : TypeToken<LatLng>() {}.type
        val gson = Gson()
        return gson.fromJson(latLngsJson, type)
    }

    /**
     * The result is never SQL NULL: Gson writes a null LatLng as the text null, which
     * fromJsonString parses back to null.
     */
    @TypeConverter
    fun toJsonString(latLng: LatLng?): String {
        val type: Type = object : TypeToken<LatLng>() {}.type
        val gson = Gson()
        return gson.toJson(latLng, type)
    }
}
