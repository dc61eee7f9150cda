/*
 * Checks that ContentUtil lists one day's photos from a media ContentProvider, falling back to a
 * photo's Exif date when its row has no datetaken. photo writes a small file whose only date is an
 * Exif tag. FakeMediaStore serves rows under the "media" authority and filters them by the windows
 * the app passes as selection args. The test first waits for ContentUtil.reloadExifCache to call
 * back, and only then queries images, because the expected lists depend on the Exif dates that the
 * reload reads.
 */
package jp.dordetia.nps.util

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A photo file whose only date is its Exif date, [takenAt] ("yyyy:MM:dd HH:mm:ss"). */
fun photo(takenAt: String): String {
    // createTempFile gives every call its own path, so each row points to a different file.
    val file = File.createTempFile("photo", ".jpg")
    file.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte()))
    // saveAttributes rewrites the file in place with the DateTime tag set.
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_DATETIME, takenAt); saveAttributes() }
    return file.path
}

@RunWith(RobolectricTestRunner::class)
class ContentUtilTest {
    /**
     * Uses the same pattern as the Exif tag, so at() and photo() read the same strings. No zone is
     * set, so the default time zone applies.
     */
    private val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
    private fun at(time: String) = format.parse(time)!!.time

    /** MediaStore as the app queries it: rows of one volume, filtered by the day the query asks for. */
    class FakeMediaStore : ContentProvider() {
        /**
         * datetaken is in milliseconds and date_added is in seconds, which is why the test divides
         * at() by 1000 for date_added.
         */
        val rows = mutableListOf<Array<Any?>>() // _id, datetaken (ms), date_added (s), _data
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("_id", "datetaken", "date_added", "_data"))
            // Any volume but internal gets an empty cursor that still has the column names.
            if (uri.pathSegments[0] != "internal") return cursor
            // With no args, every row passes. Otherwise args[0]..args[1] is a half-open window on
            // datetaken and args[2]..args[3] one on date_added. A null column never matches, and a
            // row passes if either window matches.
            rows.filter { row ->
                args == null || (row[1] as Long?)?.let { it >= args[0].toLong() && it < args[1].toLong() } == true ||
                    (row[2] as Long?)?.let { it >= args[2].toLong() && it < args[3].toLong() } == true
            }.forEach { cursor.addRow(it) }
            return cursor
        }
        /**
         * Finds the row whose _id equals the Uri's last segment, so .../media/12 opens row 12's
         * photo. An unknown id makes first() throw.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(rows.first { it[0] == uri.lastPathSegment!!.toLong() }[3] as String), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun photosOfTheDayUseTheExifCacheWhereMediaStoreHasNoDate() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val media = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()
        media.rows += arrayOf<Any?>(11L, at("2024:05:01 08:00:00"), null, photo("2024:05:01 08:00:00"))
        // no datetaken: its Exif date is the day, although it was added on the next day
        media.rows += arrayOf<Any?>(12L, null, at("2024:05:02 09:00:00") / 1000, photo("2024:05:01 07:00:00"))
        // no datetaken, added on the day, but its Exif date is the day before
        media.rows += arrayOf<Any?>(13L, null, at("2024:05:01 10:00:00") / 1000, photo("2024:04:30 23:00:00"))
        // taken weeks before, only added to the phone on the day
        media.rows += arrayOf<Any?>(14L, at("2024:04:10 08:00:00"), at("2024:05:01 11:00:00") / 1000, photo("2024:04:10 08:00:00"))

        val latch = CountDownLatch(1)
        var reloaded = false
        ContentUtil.reloadExifCache(context, { ok, _ -> reloaded = ok; latch.countDown() }, { _, _ -> })
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        assertTrue(reloaded)

        val uri = { id: Int -> "content://media/internal/images/media/$id" }
        var listed = listOf<String>()
        // Rows 13 and 14 are missing from the expected list even though both were added on the
        // day: 13's Exif date is the day before, and 14's datetaken is weeks earlier.
        jp.dordetia.nps.offMain { ContentUtil.images(context, format.parse("2024:05:01 15:00:00")!!) { listed = it } }
        assertEquals(listOf(uri(12), uri(11)), listed)
        // Uris passed as the third argument drop out of the result, leaving only 11.
        jp.dordetia.nps.offMain { ContentUtil.images(context, format.parse("2024:05:01 15:00:00")!!, listOf(uri(12))) { listed = it } }
        assertEquals(listOf(uri(11)), listed)
    }
}
