/*
 * Finds MediaStore images for one local calendar day, and loads, thumbnails and rotates them as
 * bitmaps. It also builds a date cache reached through MyDatabase.cacheDb.exifDao().
 * reloadExifCache reads the Exif date of every image whose MediaStore datetaken is null and stores
 * the results in that cache. images() then merges the cached entries for the day with matching
 * rows from the internal and external volumes. It reports a date-sorted, growing list of URI
 * strings to a listener. The bitmap helpers take those URI strings, branch on API 29, and on older
 * versions apply Exif rotation through rotateImageIfRequired.
 */
package jp.dordetia.nps.util

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.core.content.ContextCompat
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Calendar
import java.util.Date
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Exif
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no instance state; every member sits in the companion object, so callers use
 * ContentUtil.images(...) and the others without creating an instance.
 */
class ContentUtil {
    companion object {
        /**
         * Reports content URI strings for the day containing date, sorted by capture time, through
         * listener. It runs synchronously on the calling thread, including the cache lookups. The
         * listener is called once per accepted MediaStore row with the whole list so far, so each
         * call replaces the previous one. With singleResult the method returns right after the
         * first accepted row. URIs whose string form is in ignoreUrls are left out.
         */
        fun images(context: android.content.Context, date: Date = Date(), ignoreUrls: List<String> = emptyList(), singleResult : Boolean = false
                   , listener : (List<String>) -> Unit = {}) {
            // API levels above 32 check READ_MEDIA_IMAGES and older ones check
            // READ_EXTERNAL_STORAGE; without the permission the method returns silently and
            // listener is never called.
            if (Build.VERSION.SDK_INT > 32) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }

            // Range from the start of the given day to the start of the next day
            val calendar=Calendar.getInstance()
            calendar.time = date
            // Clearing minute, second and millisecond and setting HOUR_OF_DAY to 0 gives local
            // midnight, e.g. 15:42:10.500 becomes 00:00:00.000; adding one DATE then gives the
            // exclusive upper bound at the next midnight.
            calendar.clear(Calendar.MINUTE)
            calendar.clear(java.util.Calendar.SECOND)
            calendar.clear(Calendar.MILLISECOND)
            calendar.set(Calendar.HOUR_OF_DAY,0)
            val date1 = calendar.time
            calendar.add(Calendar.DATE, +1)
            val date2 = calendar.time
            // Cached entries dated inside the day seed the result, minus any whose URI string is
            // in ignoreUrls.
            val exifs = MyDatabase.cacheDb.exifDao().findByDateRange(date1, date2).filter { !ignoreUrls.contains(it.uri.toString()) }
            // Consulted below only for rows whose datetaken is null.
            val outExifs = MyDatabase.cacheDb.exifDao().findByDateOutRange(date1, date2)
            // datetaken is compared in milliseconds and date_added in seconds, so each bound is
            // passed in both units, e.g. 86,400,000 ms becomes 86,400 s.
            val sqlParam1 = date1.time
            val sqlParam2 = date2.time
            val sqlParam1Sec = date1.time / 1000
            val sqlParam2Sec = date2.time / 1000

            // The order matches the four ? placeholders in the selection: the two datetaken bounds
            // first, then the two date_added bounds.
            val queryParam3 = arrayOf(sqlParam1.toString(),
                sqlParam2.toString(),
                sqlParam1Sec.toString(),
                sqlParam2Sec.toString()
            )
            val INTERNAL_CONTENT_URI = MediaStore.Images.Media.INTERNAL_CONTENT_URI
            // A null projection returns all columns; if the cursor comes back null the internal
            // volume is skipped entirely.
            val imageCursorListInternal: Cursor? = context.contentResolver.query(
                INTERNAL_CONTENT_URI,
                null,
                "(datetaken >= ? and datetaken < ? ) or (date_added >= ? and date_added < ?)",
                queryParam3,
                "datetaken ASC, date_added ASC"
            )
            // Holds (id, date, uri) triples from the cache and both volumes; the date is the sort
            // key and the URI is what the listener receives. Cache entries go in first, so they
            // appear in every listener call.
            val imageCursorListInternalTmp = mutableListOf<Triple<Long, Date, Uri>>()
            for (exif in exifs) {
                // The id, date and URI of each cached entry are asserted non-null here, so an
                // entry missing any of them throws.
                imageCursorListInternalTmp.add(Triple(exif.id!!, exif.dateTime!!, exif.uri!!))
            }
            if (imageCursorListInternal != null) {
                if (imageCursorListInternal.moveToFirst()) {
                    do {
                        val tmpid = imageCursorListInternal.getLong(imageCursorListInternal.getColumnIndex("_id"))
                        val tmpdatetakenIndex = imageCursorListInternal.getColumnIndex("datetaken")
                        // The isNull check keeps a missing datetaken as null instead of 0, which
                        // routes the row to the outExifs test and to the date fallbacks below.
                        val tmpdatetaken = if (imageCursorListInternal.isNull(tmpdatetakenIndex)) null else imageCursorListInternal.getLong(tmpdatetakenIndex)
                        // Rows with a datetaken are kept only when it falls in the day, since
                        // date_added alone may have matched the query. Rows without one are dropped when the Exif cache dates them outside
                        // the day, which is what outExifs holds. Rows already listed from the Exif
                        // cache are not added again.
                        if ((if (tmpdatetaken != null) tmpdatetaken >= sqlParam1 && tmpdatetaken < sqlParam2 else !outExifs.contains(tmpid)) && exifs.none { it.id == tmpid }) {
                            // Without datetaken, fall back to the cached Exif date, then to date_added (seconds)
                            val dataTakenDate = if (tmpdatetaken != null) Date(tmpdatetaken!!)
                            else exifs.firstOrNull { it.id == tmpid }?.let { it.dateTime!! } ?:
                            run {
                                val tmpdateaddedIndex = imageCursorListInternal.getColumnIndex("date_added")
                                val tmpdateadded = if (imageCursorListInternal.isNull(tmpdateaddedIndex)) null else imageCursorListInternal.getLong(tmpdateaddedIndex)
                                // date_added is stored in seconds, so multiplying by 1000 gives
                                // the milliseconds Date expects.
                                if (tmpdateadded != null) Date(tmpdateadded * 1000) else null
                            }
                            // A row with neither a datetaken nor a date_added value is skipped.
                            if (dataTakenDate != null) {
                                val imageUri =
                                    ContentUris.withAppendedId(INTERNAL_CONTENT_URI, tmpid)
                                if (!ignoreUrls.contains(imageUri.toString())) {
                                    imageCursorListInternalTmp.add(Triple<Long, Date, Uri>(tmpid, dataTakenDate, imageUri))
                                    // Re-sorting after each insert keeps every listener call in
                                    // date order; sortBy is stable, so equal dates keep their
                                    // insertion order.
                                    if (imageCursorListInternalTmp.size > 1) {
                                        imageCursorListInternalTmp.sortBy { it.second }
                                    }
                                    listener(imageCursorListInternalTmp.map { it.third.toString() })
                                    // The cursor is closed here because the early return skips the
                                    // close after the loop.
                                    if (singleResult) { imageCursorListInternal.close(); return }
                                }
                            }
                        }
                    } while (imageCursorListInternal.moveToNext())
                }
                imageCursorListInternal.close()
            }

            //SDカード
            val EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // Uses the same filter as the internal query; ordering only by datetaken does not
            // affect the result, since the list is re-sorted anyway.
            val imageCursorListExternal: Cursor? = context.contentResolver.query(
                EXTERNAL_CONTENT_URI,
                null,
                "(datetaken >= ? and datetaken < ? ) or (date_added >= ? and date_added < ?)",
                queryParam3,
                "datetaken ASC"
            )
            if (imageCursorListExternal != null) {
                if (imageCursorListExternal.moveToFirst()) {
                    do {
                        val tmpid = imageCursorListExternal.getLong(imageCursorListExternal.getColumnIndex("_id"))
                        val tmpdatetakenIndex = imageCursorListExternal.getColumnIndex("datetaken")
                        val tmpdatetaken = if (imageCursorListExternal.isNull(tmpdatetakenIndex)) null else imageCursorListExternal.getLong(tmpdatetakenIndex)
                        // Applies the same acceptance rule as the internal loop, against the same
                        // exifs and outExifs.
                        if ((if (tmpdatetaken != null) tmpdatetaken >= sqlParam1 && tmpdatetaken < sqlParam2 else !outExifs.contains(tmpid)) && exifs.none { it.id == tmpid }) {
                            val dataTakenDate = if (tmpdatetaken != null) Date(tmpdatetaken!!)
                            else exifs.firstOrNull { it.id == tmpid }?.let { it.dateTime!! } ?:
                                run {
                                    val tmpdateaddedIndex = imageCursorListExternal.getColumnIndex("date_added")
                                    val tmpdateadded = if (imageCursorListExternal.isNull(tmpdateaddedIndex)) null else imageCursorListExternal.getLong(tmpdateaddedIndex)
                                    if (tmpdateadded != null) Date(tmpdateadded * 1000) else null
                                }
                            if (dataTakenDate != null) {
                                val imageUri =
                                    ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, tmpid)
                                // Debug log of the raw datetaken and date_added strings for each
                                // accepted external row.
                                Log.d(
                                    ContentUtil::class.simpleName,
                                    imageCursorListExternal.getString(imageCursorListExternal.getColumnIndex("datetaken")) + " " +
                                            imageCursorListExternal.getString(imageCursorListExternal.getColumnIndex("date_added"))
                                )
                                if (!ignoreUrls.contains(imageUri.toString())) {
                                    // External rows join the same list as internal ones, so one
                                    // listener call covers both volumes.
                                    imageCursorListInternalTmp.add(Triple<Long, Date, Uri>(tmpid, dataTakenDate, imageUri))
                                    if (imageCursorListInternalTmp.size > 1) {
                                        imageCursorListInternalTmp.sortBy { it.second }
                                    }
                                    listener(imageCursorListInternalTmp.map { it.third.toString() })
                                    if (singleResult) { imageCursorListExternal.close(); return }
                                }
                            }
                        }
                    } while (imageCursorListExternal.moveToNext())
                }
                imageCursorListExternal.close()
            }
            // This final sort and call also run when no MediaStore row was accepted, e.g. the
            // listener gets an empty list for a day with no images and no cache entries.
            if (imageCursorListInternalTmp.size > 1) {
                imageCursorListInternalTmp.sortBy { it.second }
            }
            listener(imageCursorListInternalTmp.map { it.third.toString() })
        }

        /**
         * Rebuilds the Exif date cache for images whose MediaStore datetaken is null by reading
         * the Exif date from each file. The work runs in a new coroutine on Dispatchers.Default,
         * so the method returns at once and all three callbacks run on a background thread.
         * callback receives (true, "") on success, or false with a message when the permission is
         * missing or any Throwable occurs. foundFileListener receives a volume-prefixed tag with
         * the id, plus the file path.
         */
        fun reloadExifCache(context: Context, callback : (Boolean, String) -> Unit, progressListener : (String, Int) -> Unit, foundFileListener : (String, String) -> Unit = {_,_ -> }) {
            if (Build.VERSION.SDK_INT > 32) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    callback(false, "permission not granted")
                    return
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    callback(false, "permission not granted")
                    return
                }
            }

            CoroutineScope(Dispatchers.Default).launch {
                // Both cursors are declared outside the try so that finally can close whichever
                // ones were opened.
                var imageCursorList: Cursor? = null
                var imageCursorListExternal: Cursor? = null
                try {
                    progressListener("キャッシュ更新中",0)
                    // Entries are collected in memory and passed to the DAO in one reload call at
                    // the end, so a failure before that point writes nothing.
                    val exifList = mutableListOf<Exif>()
                    //プライマリ
                    imageCursorList = context.contentResolver
                        .query(
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            null
                        )
                    if (imageCursorList?.moveToFirst() == true
                    ) {
                        do {
                            val tmpdatetakenIndex = imageCursorList.getColumnIndex("datetaken")
                            val datetakenTmp = imageCursorList.getString(tmpdatetakenIndex)
                            // Only rows without a datetaken need an Exif read; images() uses
                            // datetaken directly for the rest.
                            if (datetakenTmp == null) {
                                val imagePath =
                                    imageCursorList.getString(imageCursorList.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                                val imageID =
                                    imageCursorList.getLong(imageCursorList.getColumnIndex("_id"))
                                val imageUri =
                                    ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, imageID)
                                // Returns null when the stream or path can't be opened or the file
                                // has no DateTime tag; such files are reported and skipped.
                                val exifTimeTmp = getExifDateTaken(context, imageUri)
                                if (exifTimeTmp != null) {
                                    // convertDate returns null for unparsable text, and that null
                                    // is stored as the entry's date.
                                    val tmpDatetaken = convertDate(exifTimeTmp)
                                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, imageID)
                                    foundFileListener("I add[${imageID}]", imagePath)
                                    exifList.add(
                                        Exif(imageID, tmpDatetaken, uri)
                                    )
                                } else {
                                    foundFileListener("I exif can't get", imagePath)
                                }
                            }
                            // The internal volume maps to 0–34%, e.g. position 49 of 100 rows
                            // gives ceil(50/100*100/3) = ceil(16.67) = 17, and the last row gives
                            // ceil(33.33) = 34.
                            var progress = Math.ceil(((imageCursorList.position.toDouble()+1) / imageCursorList.count.toDouble() * 100 / 3)).toInt()
                            progressListener("キャッシュ更新中", progress)
                        } while (imageCursorList.moveToNext())
                    }
                    //セカンダリ
                    imageCursorListExternal = context.contentResolver
                        .query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            null
                        )
                    if (imageCursorListExternal?.moveToFirst() == true
                    ) {
                        do {
                            val tmpdatetakenIndex = imageCursorListExternal.getColumnIndex("datetaken")
                            val datetakenTmp = imageCursorListExternal.getString(tmpdatetakenIndex)
                            if (datetakenTmp == null) {
                                val imagePath =
                                    imageCursorListExternal.getString(imageCursorListExternal.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                                val imageID =
                                    imageCursorListExternal.getLong(imageCursorListExternal.getColumnIndex("_id"))
                                val imageUri =
                                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID)
                                val exifTimeTmp = getExifDateTaken(context, imageUri)
                                if (exifTimeTmp != null) {
                                    val tmpDatetaken = convertDate(exifTimeTmp)
                                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID)
                                    foundFileListener("E add[${imageID}]", imagePath)
                                    exifList.add(
                                        Exif(imageID, tmpDatetaken, uri)
                                    )
                                } else {
                                    foundFileListener("E exif can't get", imagePath)
                                }
                            }
                            // Adds 33 so the external volume covers about 33–67%, e.g. position 49
                            // of 100 gives ceil(16.67+33) = 50, and the last row gives ceil(66.33)
                            // = 67.
                            var progress = Math.ceil((imageCursorListExternal.position.toDouble() + 1) / imageCursorListExternal.count.toDouble() * 100 / 3 + 33).toInt()
                            progressListener("キャッシュ更新中", progress)
                        } while (imageCursorListExternal.moveToNext())
                    }
                    // Progress jumps to 90 before the save and to 100 once reload returns.
                    progressListener("キャッシュ保存中", 90)
                    MyDatabase.cacheDb.exifDao().reload(exifList)
                    progressListener("キャッシュ保存中", 100)
                    callback(true, "")
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callback(false, "キャッシュ更新エラー")
                } finally {
                    imageCursorList?.close()
                    imageCursorListExternal?.close()
                }
            }
        }

        /**
         * Returns the raw Exif DateTime text for uri, or null when nothing can be read. The first
         * open also acts as an existence check: a null stream returns null before either branch.
         * API 29 and later read Exif from the stream; older versions close it and reopen the file
         * by the path from the DATA column. Only IOException is caught; other exceptions reach the
         * caller.
         */
        private fun getExifDateTaken(context: Context, uri: Uri):String? {
            return try {
                var inputStream: InputStream? = context.contentResolver.openInputStream(uri) ?: return null
                val attribute = if( Build.VERSION.SDK_INT >= 29 ) {
                    // use closes the stream once ExifInterface has read it.
                    inputStream!!.use { ExifInterface(it) }
                } else {
                    inputStream?.close()
                    val filePath: String = getRealPathFromURI(context, uri) ?: return null
                    ExifInterface(filePath)
                }

                // Null when the file carries no TAG_DATETIME.
                attribute.getAttribute(ExifInterface.TAG_DATETIME)
            } catch (e : IOException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Queries only the DATA column for contentUri and returns its value from the first row; a
         * null cursor gives null. The cursor is closed in finally, even when the lookup throws.
         */
        private fun getRealPathFromURI(context: Context, contentUri:Uri): String? {
            var cursor: Cursor? = null
            return try {
                val proj = arrayOf<String>(MediaStore.MediaColumns.DATA)
                cursor = context.contentResolver.query(contentUri, proj, null, null, null)
                val column_index =
                    cursor?.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                cursor?.moveToFirst()
                column_index?.let { cursor?.getString(it)
                }
            } finally {
                cursor?.close()
            }
        }

        /**
         * Parses Exif-style "yyyy:MM:dd HH:mm:ss" text in the default time zone and returns epoch
         * milliseconds. Text that fails to parse, such as "12:34", prints a stack trace and
         * returns 0. A new SimpleDateFormat is made per call, so no formatter instance is shared
         * between threads.
         */
        fun convertDateToUnixTimestamp(dateString: String): Long {
            // 日付文字列に対応する DateFormat オブジェクトを作成
            val sdf = java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss")

            // 日付文字列を Date オブジェクトに変換
            val date = try {
                sdf.parse(dateString)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // Date オブジェクトを Unix 時間に変換して返す
            return date?.time ?: 0
        }

        /**
         * Parses the same way as convertDateToUnixTimestamp but returns the Date, or null on
         * failure; reloadExifCache stores this value as the cached date.
         */
        fun convertDate(dateString: String): Date? {
            // 日付文字列に対応する DateFormat オブジェクトを作成
            val sdf = java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss")

            // 日付文字列を Date オブジェクトに変換
            return try {
                sdf.parse(dateString)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Returns a small thumbnail for a MediaStore URI string. The id is the text after the last
         * '/', and toLong runs before the try, so a non-numeric tail throws NumberFormatException
         * to the caller. Below API 29 it fetches the MINI_KIND thumbnail by id and applies Exif
         * rotation. From API 29 it asks loadThumbnail for 640×640. Other exceptions inside the try
         * yield null.
         */
        fun getThumbnailBitmap(context: android.content.Context, imageUriStr: String): Bitmap? {
            val strIndex = imageUriStr.lastIndexOf("/")
            val id = imageUriStr.substring(strIndex + 1).toLong()
            val bitmap: Bitmap?
            return try {
                if (Build.VERSION.SDK_INT < 29) {
                    val contentResolver = context.contentResolver
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver,
                        id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null
                    )
                    // If getThumbnail gave null, rotateImageIfRequired returns null without
                    // opening the URI.
                    rotateImageIfRequired(bitmap, context, Uri.parse(imageUriStr))
                } else {  //SDK>=29
                    val size = Size(640, 640)
                    val contentResolver = context.applicationContext.contentResolver
                    return contentResolver.loadThumbnail(Uri.parse(imageUriStr), size, null)
                }
            } catch (e: IOException) {
                null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Decodes the full image at imageUriStr, returning null on any exception, including a
         * missing file. Below API 29 it uses MediaStore.Images.Media.getBitmap and applies Exif
         * rotation, and sampleSize is ignored. From API 29 it uses ImageDecoder, passing
         * sampleSize as the target sample size when given, e.g. 4 turns 4000×3000 into about
         * 1000×750.
         */
        fun getBitmap(context: android.content.Context, imageUriStr: String, sampleSize: Int? = null): Bitmap? {
            return try {
                if (Build.VERSION.SDK_INT < 29) {
                    MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.parse(imageUriStr))
                        .let { bitmap ->
                            val uri = Uri.parse(imageUriStr)
                            rotateImageIfRequired(bitmap, context, uri)
                        }
                } else {  //SDK>=29
                    val source = ImageDecoder.createSource(context.contentResolver, Uri.parse(imageUriStr))
                    ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                        if (sampleSize != null) {
                            decoder.setTargetSampleSize(sampleSize)
                        }
                    }
                }
            } catch (e: FileNotFoundException) {
                null
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Returns the Exif orientation of the content URI in filepath as degrees: 90, 180, 270, or
         * 0 for normal, missing and mirrored values. It reads through a read-only file descriptor
         * that is closed once the tag is read. Unlike rotateImageIfRequired, it only reports the
         * angle, and errors from opening propagate.
         */
        fun getExifOrientation(context: Context, filepath: String?): Int {
            val uri = Uri.parse(filepath)
            val contentResolver: ContentResolver = context.contentResolver
            val parcelFileDescriptor = contentResolver.openFileDescriptor(uri!!, "r")
            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
            val exifInterface = ExifInterface(fileDescriptor)
            val orientation: Int = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            parcelFileDescriptor.close()

            val result = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    90
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    180
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    270
                }
                else -> {
                    0
                }
            }
            return result
        }

        /**
         * Reads the ORIENTATION column of the external MediaStore row whose _id equals the URI's
         * last segment, returning 0 when no row matches. The id goes through toLong, so a
         * non-numeric tail throws NumberFormatException, and the cursor is asserted non-null.
         */
        fun getPictureOrientation(context: android.content.Context, imageUriStr: String): Int {
            val strIndex = imageUriStr.lastIndexOf("/")
            val id = imageUriStr.substring(strIndex + 1)
            val cursor: Cursor? = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf<String>(MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.ImageColumns.DATE_TAKEN),
                MediaStore.Images.ImageColumns._ID + " = ?",
                arrayOf(id.toLong().toString()), null)
            cursor!!.moveToFirst()
            var rev = 0
            if (cursor.count > 0) {
                val count = cursor.count
                if (count > 0) {
                    var i = 0
                    // The cursor is not advanced inside the loop, so every pass reads the first
                    // row's ORIENTATION.
                    do {
                        i++
                        rev = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION))
                    } while (i < count)
                }
            }
            cursor.close()
            return rev
        }

        @Throws(IOException::class)
        fun rotateImageIfRequired(bitmap: Bitmap?, context: android.content.Context, uri: Uri?): Bitmap? {
            if (bitmap == null) return null
            val resultBitmap: Bitmap
            val contentResolver: ContentResolver = context.contentResolver
            val parcelFileDescriptor = contentResolver.openFileDescriptor(uri!!, "r")
            val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
            val exifInterface = ExifInterface(fileDescriptor)
            val orientation: Int = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            parcelFileDescriptor.close()
            // Only the three pure rotations are handled; mirrored and transposed orientations fall
            // to else and come back unrotated.
            resultBitmap = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    rotateImage(bitmap, 90)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    rotateImage(bitmap, 180)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    rotateImage(bitmap, 270)
                }
                else -> {
                    bitmap
                }
            }
            return resultBitmap
        }

        /**
         * Builds a rotated copy with filtering; for 90 or 270 the width and height swap, e.g.
         * 4000×3000 becomes 3000×4000.
         */
        private fun rotateImage(bitmap: Bitmap, degree: Int): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(degree.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // Recycling frees the source pixels at once, so any other reference to the input
            // bitmap becomes unusable.
            bitmap.recycle()
            return rotatedBitmap
        }
    }
}
