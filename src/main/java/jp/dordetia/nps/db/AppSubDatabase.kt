/*
 * Declares the second Room database, holding three entity tables at version 2; its DAOs give the
 * only access to them.
 */
package jp.dordetia.nps.db

import androidx.room.Database
import androidx.room.RoomDatabase
import jp.dordetia.nps.db.dao.MarintikDao
import jp.dordetia.nps.db.dao.MarintikGpxDao
import jp.dordetia.nps.db.dao.SpotDao
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.db.entity.Spot

/**
 * No TypeConverters are declared here, so these entities can only use column types that Room
 * stores natively.
 */
@Database(
    entities = [Spot::class, Marintik::class, MarintikGpx::class],
    version = 2
)
abstract class AppSubDatabase : RoomDatabase() {
    abstract fun spotDao(): SpotDao
    abstract fun marintikDao(): MarintikDao
    abstract fun marintikGpxDao(): MarintikGpxDao
}
