/*
 * Process-wide holder of the three Room databases. setUp must run before any property is read,
 * because an unassigned lateinit property throws. It builds subDb first because MIGRATION_3_4
 * writes through subDb while db upgrades. clearMyTables and isEmpty work on the main database
 * only.
 */
package jp.dordetia.nps.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.db.entity.EntityCache

object MyDatabase {
    lateinit var db: AppDatabase
    lateinit var subDb: AppSubDatabase
    lateinit var cacheDb: CacheDatabase

    val lock = ReentrantLock()

    fun setUp(context: Context) {
        subDb = Room.databaseBuilder(context, AppSubDatabase::class.java, "app_sub_database")
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .addMigrations(MIGRATION_SUB_1_2)
            .build()
        db = Room.databaseBuilder(context, AppDatabase::class.java, "app_database")
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .addMigrations(MIGRATION_1_2)
            .addMigrations(MIGRATION_2_3)
            .addMigrations(MIGRATION_3_4)
            .addMigrations(MIGRATION_4_5)
            .build()
        cacheDb = Room.databaseBuilder(context, CacheDatabase::class.java, "cache_database")
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
    }
    /**
     * MySpot rows are removed through EntityCache rather than mySpotDao. The four deletes run
     * separately, so a failure partway leaves the earlier tables already cleared.
     */
    fun clearMyTables() {
        EntityCache.deleteAllMySpot()
        db.planDao().deleteAll()
        db.recordDao().deleteAll()
        db.recordPointDao().deleteAll()
    }

    /**
     * RecordPoint is not counted. The check stops at the first table with rows, so it returns true
     * only when MySpot, Plan and Record are all empty.
     */
    fun isEmpty(): Boolean {
        return db.mySpotDao().getCount() == 0
                && db.planDao().getCount() == 0
                && db.recordDao().getCount() == 0
    }
}
