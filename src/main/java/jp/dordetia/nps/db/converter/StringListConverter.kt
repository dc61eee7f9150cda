/*
 * Stores a list of strings as one Gson JSON array and parses it back, turning a NULL column into
 * an empty list.
 */
package jp.dordetia.nps.db.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.collections.emptyList

class StringListConverter {

    @TypeConverter
    fun fromJsonString(json: String?): List<String> {
        if (json == null) return emptyList()
        val type: Type = object : TypeToken<List<String>>() {}.type
        val gson = Gson()
        return gson.fromJson(json, type)
    }

    /**
     * A null list is written as [], so null and empty lists cannot be told apart once stored.
     */
    @TypeConverter
    fun toJsonString(list: List<String>?): String {
        val l = list ?: emptyList()
        val type: Type = object : TypeToken<List<String>>() {}.type
        val gson = Gson()
        return gson.toJson(l, type)
    }
}
