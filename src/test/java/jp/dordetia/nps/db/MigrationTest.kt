/*
 * Builds a schema-version-1 app database by hand with raw SQLite and then opens it through
 * MyDatabase.setUp, so Room migrates it. The test checks that a spot row keeps its name and color,
 * that the Spot table's rows reach the sub database, and that the version ends at 5. The whole
 * body runs in offMain because Room refuses the main thread.
 */
package jp.dordetia.nps.db

import android.database.sqlite.SQLiteDatabase
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    /** A database of schema version 1 opens at version 5: the spots move to the sub database. */
    @Test
    fun version1DatabaseMigratesToTheCurrentSchema() = offMain {
        val context = RuntimeEnvironment.getApplication()
        // The file is made at the path Room opens for app_database, and its parent directory must
        // exist first.
        val path = context.getDatabasePath("app_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE `MySpot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `memo` TEXT NOT NULL, `visible` INTEGER NOT NULL, `color` INTEGER NOT NULL, `colorAlpha` INTEGER NOT NULL, `icon` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `Record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `memo` TEXT NOT NULL, `visible` INTEGER NOT NULL, `color` INTEGER NOT NULL, `colorAlpha` INTEGER NOT NULL, `lineWidth` REAL NOT NULL, `lineType` INTEGER NOT NULL, `imageUrl` TEXT, `ignoreImageUrls` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `distance` REAL NOT NULL, `createdAt` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `RecordPoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `recordId` INTEGER NOT NULL, `point` TEXT NOT NULL, `speed` REAL NOT NULL, `accuracy` REAL NOT NULL, `createdAt` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `Plan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `memo` TEXT NOT NULL, `visible` INTEGER NOT NULL, `color` INTEGER NOT NULL, `colorAlpha` INTEGER NOT NULL, `lineWidth` REAL NOT NULL, `lineType` INTEGER NOT NULL, `points` TEXT NOT NULL, `departureAt` INTEGER, `arrivalAt` INTEGER, `createdAt` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `Spot` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `genreId` INTEGER NOT NULL, `iconName` TEXT, `fileName` TEXT, PRIMARY KEY(`id`))")
            // The color is written as MyColor.GREEN's value, so it must read back as that color.
            db.execSQL("INSERT INTO `MySpot` VALUES (1, '港', 35.0, 139.0, '', 1, ${MyColor.GREEN.value}, 255, 0, 1600000000000)")
            db.execSQL("INSERT INTO `Spot` VALUES (7, '灯台', 34.5, 138.5, 2, NULL, 'p7.pdf')")
            // Setting version 1 makes Room run every migration from 1 up.
            db.version = 1
        }

        MyDatabase.setUp(context)
        val spot = MyDatabase.db.mySpotDao().getAll().single()
        assertEquals("港" to MyColor.GREEN, spot.name to spot.color)
        // A stored value that matches a known MyColor leaves unknownColor null.
        assertNull(spot.unknownColor)
        val moved = MyDatabase.subDb.spotDao().getAll().single()
        // The moved row keeps its id, genre, null icon name and file name.
        assertEquals(listOf<Any?>(7, "灯台", 2, null, "p7.pdf"), listOf(moved.id, moved.name, moved.genreId, moved.iconName, moved.fileName))
        assertEquals(5, MyDatabase.db.openHelper.readableDatabase.version)
    }
}
