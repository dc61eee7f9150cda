/*
 * Checks the Exif date-range queries of CacheDatabase on an in-memory Room database that allows
 * main-thread queries and is closed after each test.
 */
package jp.dordetia.nps.db

import android.net.Uri
import androidx.room.Room
import jp.dordetia.nps.db.entity.Exif
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CacheDatabaseTest {
    private lateinit var db: CacheDatabase

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CacheDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun exifDateRangeFindsOnlyRowsInsideTheRange() {
        val dao = db.exifDao()
        dao.reload(listOf(
            Exif(dateTime = Date(1_000), uri = Uri.parse("content://media/1")),
            Exif(dateTime = Date(5_000), uri = Uri.parse("content://media/2")),
        ))
        // Rows at 1000 ms and 5000 ms against the range 0 to 2000 ms: only the first lies inside,
        // so the second is the one outside.
        val inside = dao.findByDateRange(Date(0), Date(2_000))
        assertEquals(listOf(Uri.parse("content://media/1")), inside.map { it.uri })
        assertEquals(1, dao.findByDateOutRange(Date(0), Date(2_000)).size)
    }
}
