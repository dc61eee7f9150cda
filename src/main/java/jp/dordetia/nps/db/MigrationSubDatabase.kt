/*
 * Upgrades the sub database from version 1 to 2 by indexing MarintikGpx.routeId.
 */
package jp.dordetia.nps.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_SUB_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE INDEX `index_MarintikGpx_recordId` ON `MarintikGpx`(`routeId`)")
    }
}
