package jp.dordetia.nps.db

import androidx.room.Database
import androidx.room.RoomDatabase
import jp.dordetia.nps.db.dao.ExifDao
import jp.dordetia.nps.db.entity.Exif

@Database(
    entities = [Exif::class],
    version = 1
)
/**
 * No migrations are registered for this database, so a schema change needs one added in setUp.
 */
abstract class CacheDatabase : RoomDatabase() {
    abstract fun exifDao(): ExifDao
}
