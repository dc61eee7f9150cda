/*
 * Holds the upgrade steps of the main database from version 1 to 5, which Room runs in order on
 * open. Steps 1→2 and 2→3 add tables and columns. Step 3→4 copies Spot rows into the sub database
 * through MyDatabase.subDb and then drops Spot and both Marintik tables, so it depends on subDb
 * being built first. Step 4→5 adds an index.
 */
package jp.dordetia.nps.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import jp.dordetia.nps.db.entity.Spot

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `Marintik` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `description` TEXT, `image` TEXT, `imagehash` TEXT, `url` TEXT, `hash` TEXT, `isNew` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
        // Each MarintikGpx row points at a Marintik row by routeId, and ON DELETE CASCADE removes
        // it when that route is deleted.
        database.execSQL("CREATE TABLE IF NOT EXISTS `MarintikGpx` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `routeId` INTEGER NOT NULL, `fileId` INTEGER NOT NULL, `title` TEXT, `filename` TEXT, `gpxhash` TEXT, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`routeId`) REFERENCES `Marintik`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
    }
}

/**
 * The added columns are nullable, so existing rows simply get NULL.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `MySpot` ADD COLUMN `unknownColor` TEXT");
        database.execSQL("ALTER TABLE `Plan` ADD COLUMN `unknownColor` TEXT");
        database.execSQL("ALTER TABLE `Record` ADD COLUMN `unknownColor` TEXT");
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        val cursor = database.query("SELECT * FROM `Spot`")
        // Spot rows move to the sub database before the old tables are dropped
        cursor?.use {
            val spots = mutableListOf<Spot>()
            while(it.moveToNext()) {
                // Column indexes are looked up by name, so the copy does not depend on the column
                // order of the old Spot table.
                val id = it.getInt(it.getColumnIndex("id"))
                val name = it.getString(it.getColumnIndex("name"))
                val latitude = it.getDouble(it.getColumnIndex("latitude"))
                val longitude = it.getDouble(it.getColumnIndex("longitude"))
                val genreId = it.getInt(it.getColumnIndex("genreId"))
                // iconName and fileName may be NULL in the old table and are carried over as
                // Kotlin nulls.
                val iconName = if (it.isNull(it.getColumnIndex("iconName"))) null else it.getString(it.getColumnIndex("iconName"))
                val fileName = if (it.isNull(it.getColumnIndex("fileName"))) null else it.getString(it.getColumnIndex("fileName"))
                spots.add(Spot(id, name, latitude, longitude, genreId, iconName, fileName))
            }
            // setUp assigns subDb before it builds db, so this reference is already set when Room
            // runs the migration on the first open of db.
            MyDatabase.subDb.spotDao().insertAll(spots)
        }
        // The Marintik tables created in step 1→2 are dropped here as well; from version 4 on they
        // are declared only in AppSubDatabase.
        database.execSQL("DROP TABLE `Spot`")
        database.execSQL("DROP TABLE `Marintik`")
        database.execSQL("DROP TABLE `MarintikGpx`")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The name follows Room's index_Table_column pattern, which Room checks against the schema
        // it expects when it opens the file.
        database.execSQL("CREATE INDEX `index_RecordPoint_recordId` ON `RecordPoint`(`recordId`)")
    }
}
