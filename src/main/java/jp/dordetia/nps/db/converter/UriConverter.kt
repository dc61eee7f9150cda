/*
 * Stores a Uri as its string form and rebuilds it with Uri.parse; null passes through both ways.
 */
package jp.dordetia.nps.db.converter

import android.net.Uri
import androidx.room.TypeConverter

class UriConverter {

    @TypeConverter
    fun fromString(value: String?): Uri? {
        return if (value == null) null else Uri.parse(value)
    }

    @TypeConverter
    fun toString(uri: Uri?): String? {
        return uri?.toString()
    }
}
