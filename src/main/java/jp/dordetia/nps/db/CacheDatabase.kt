/*
 * Declares a separate Room database with a single Exif table, converting Uri and Date fields the
 * same way as the main database.
 */
package jp.dordetia.nps.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import jp.dordetia.nps.db.converter.DateConverter
import jp.dordetia.nps.db.converter.UriConverter
import jp.dordetia.nps.db.dao.ExifDao
import jp.dordetia.nps.db.entity.Exif

/**
 * It is still at version 1, and setUp registers no migrations for it.
 */
@Database(
    entities = [Exif::class],
    version = 1
)
@TypeConverters(value = [UriConverter::class, DateConverter::class])
abstract class CacheDatabase : RoomDatabase() {
    abstract fun exifDao(): ExifDao
}
