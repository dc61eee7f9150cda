/*
 * Copies data out of a legacy SQLite file into the app's current storage on a background
 * coroutine. migrateDBIfNecessary first asks needMigrateOldKaizuDB whether a preference flag is
 * set and the file exists, then opens the old database. For schema versions 29 to 34 it runs
 * migrateDatabase, which turns mst_mypoint rows into MySpot entities and trn_route rows with their
 * trn_route_record points into Record and RecordPoint rows, and then migratePreferences, which
 * maps old shared preference keys onto PreferenceHelper. Once the file is opened, or fails to
 * open, the flag oldDbNeedMigrateForKaizuV is cleared so no later start repeats the work.
 */
package jp.dordetia.nps.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.provider.MediaStore
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OldKaizuVMigrateUtil {

    companion object {
        /**
         * File name resolved through getDatabasePath by both the existence check and the open
         * call, so both look at the same file.
         */
        private const val TARGET_DB = "seamap2.sqlite"

        /**
         * Returns true only when the flag is set and the file exists; if the flag is set but the
         * file is missing, it clears the flag so later calls return false without checking the
         * disk.
         */
        internal fun needMigrateOldKaizuDB(context: Context): Boolean {
            if (!PreferenceHelper.oldDbNeedMigrateForKaizuV) {
                return false
            }
            return context.getDatabasePath(TARGET_DB).exists().also {
                if (it) {
                    Log.d(OldKaizuVMigrateUtil::class.java.simpleName, "has old DB")
                } else {
                    PreferenceHelper.oldDbNeedMigrateForKaizuV = false
                }
            }
        }

        /**
         * Returns at once because the work runs in GlobalScope on the default dispatcher, so both
         * callbacks are invoked off the main thread. Each path through the coroutine calls
         * listener once, at its end.
         */
        fun migrateDBIfNecessary(context: Context, listener: () -> Unit = {}, progressListener: (String, Int) -> Unit) {

            GlobalScope.launch {
                // In the isNps case the flag is left untouched; only the completion callback
                // fires.
                if (MyEnvironment.isNps() || !needMigrateOldKaizuDB(context)) {
                    listener.invoke()
                    return@launch
                }

                val databasePath = context.getDatabasePath(TARGET_DB)

                val oldDB: SQLiteDatabase
                try {
                    // An old file that cannot be opened gets its flag cleared, so it is never
                    // retried.
                    oldDB = SQLiteDatabase.openDatabase(databasePath.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
                } catch (e: SQLException) {
                    PreferenceHelper.oldDbNeedMigrateForKaizuV = false
                    listener.invoke()
                    return@launch
                }
                Log.d(OldKaizuVMigrateUtil::class.java.simpleName, "version: ${oldDB.version}")
                try {
                    // Only versions 29 to 34 are converted; any other version falls through, but
                    // the finally block still clears the flag, so that data is never migrated
                    // later. Preferences are copied only if migrateDatabase returns normally.
                    when (oldDB.version) {
                        in 29..34 -> {
                            migrateDatabase(context, oldDB, progressListener)
                            migratePreferences(context)
                        }
                        in 0..28 -> {
                            // 変換なし
                        }
                        else -> {
                            // 変換なし
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including a ParseException from a date column, ends up here
                    // and is only logged, so startup continues.
                    Log.e(OldKaizuVMigrateUtil::class.java.simpleName, e.message ?: "")
                    CrashlyticsLog.log("migrateDBIfNecessary", e)
                } finally {
                    oldDB.close()
                    // Cleared even after a failure, which makes the migration a single attempt.
                    PreferenceHelper.oldDbNeedMigrateForKaizuV = false
                    listener.invoke()
                }
            }
        }

        @Throws(ParseException::class)
        internal fun migrateDatabase(context: Context, db: SQLiteDatabase, progressListener: (String, Int) -> Unit) {
            var cursor: Cursor? = null
            val message = context.getString(R.string.progress_message_migrate)
            try {
                Log.d(OldKaizuVMigrateUtil::class.java.simpleName, "start old kaizuv db migrate")
                progressListener(message, 0)

                // 地点
                cursor = db.rawQuery("select * from mst_mypoint", null)
                // Used as a divisor; with 0 rows the loop body never runs, so there is no division
                // by zero.
                val count = cursor.count
                Log.e(OldKaizuVMigrateUtil::class.java.simpleName, "mypoint count: $count")
                var i = 1
                while (cursor.moveToNext()) {
                    // The post-increment makes the first row report 1/count; with 4 rows the
                    // reports are 25, 50, 75 and 100.
                    progressListener(message, ((i++ / count.toFloat()) * 100).toInt())

                    // A null icon_color becomes an empty string before parsing; the result is
                    // destructured into the colour, its alpha and the raw text kept as
                    // unknownColor.
                    val argbText: String = if (cursor.isNull(cursor.getColumnIndex("icon_color"))) "" else cursor.getString(cursor.getColumnIndex("icon_color"))
                    val (color, alpha, colorText) = MyColor.colorFromArgbString(argbText)
                    // The map_show column may be absent; without it the spot is visible.
                    val colIndex = cursor.getColumnIndex("map_show")
                    val myPoint = MySpot(
                            name = cursor.getString(cursor.getColumnIndex("point_name")),
                            latitude = cursor.getDouble(cursor.getColumnIndex("lat")),
                            longitude = cursor.getDouble(cursor.getColumnIndex("lon")),
                            memo = if (cursor.isNull(cursor.getColumnIndex("memo"))) "" else cursor.getString(cursor.getColumnIndex("memo")),
                            visible = (colIndex == -1) || (cursor.getInt(colIndex) == 1),
                            color = color,
                            unknownColor = colorText,
                            colorAlpha = alpha,
                            icon = MySpotIcon.fromTextValue(cursor.getString(cursor.getColumnIndex("icon_name"))),
                            createdAt = if (cursor.isNull(cursor.getColumnIndex("r_date"))) Date() else Date(cursor.getLong(cursor.getColumnIndex("r_date")) * 1000)
                    )
                    // Each spot is inserted as soon as it is read, not in one batch.
                    EntityCache.insertMySpot(myPoint)
                }
                cursor.close()
                progressListener(message, 100)

                // 航跡
                progressListener(message, 0)
                // Parses the text columns start_date and end_date in the device's default locale
                // and time zone.
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                cursor = db.rawQuery("select * from trn_route", null)
                val trackCount = cursor.count
                Log.e(OldKaizuVMigrateUtil::class.java.simpleName, "record count: $trackCount")
                var it = 1
                while (cursor.moveToNext()) {
                    progressListener(message, ((it++ / trackCount.toFloat()) * 100).toInt())
                    val startDate = cursor.getString(cursor.getColumnIndex("start_date"))
                    val endDate = if (cursor.isNull(cursor.getColumnIndex("end_date"))) null else cursor.getString(cursor.getColumnIndex("end_date"))
                    // icon_uri holds a numeric MediaStore image id; the imageUrl step below treats
                    // 0 and -1 as no image.
                    val iconId = if (cursor.isNull(cursor.getColumnIndex("icon_uri"))) null else cursor.getLong(cursor.getColumnIndex("icon_uri"))
                    // A missing dash_pattern column or an unrecognised pattern gives NORMAL. The
                    // value "0.1,2.0" is rewritten to "0.2,2.0" before the lookup.
                    val lineType = run {
                        val dashIndex = cursor.getColumnIndex("dash_pattern")
                        if (dashIndex == -1) {
                            LineType.NORMAL
                        } else {
                            val dashStr = cursor.getString(dashIndex).let {
                                if (it == "0.1,2.0") {
                                    "0.2,2.0"
                                } else {
                                    it
                                }
                            }
                            LineType.fromDashPatternString(dashStr) ?: LineType.NORMAL
                        }
                    }
                    // A missing line_width column gives a width of 3.0.
                    val lineWidth = cursor.run {
                        getColumnIndex("line_width").let {
                            if (it == -1) {
                                3.0F
                            } else {
                                getDouble(it).toFloat()
                            }
                        }
                    }

                    val argbText: String = cursor.getString(cursor.getColumnIndex("route_color"))
                    val (color, alpha, colorText) = MyColor.colorFromArgbString(argbText)

                    val recordData = Record(
                            name = if (cursor.isNull(cursor.getColumnIndex("map_name"))) "" else cursor.getString(cursor.getColumnIndex("map_name")),
                            memo = if (cursor.isNull(cursor.getColumnIndex("memo"))) "" else cursor.getString(cursor.getColumnIndex("memo")),
                            visible = cursor.getInt(cursor.getColumnIndex("map_show")) == 1,
                            color = color,
                            unknownColor = colorText,
                            colorAlpha = alpha,
                            lineWidth = lineWidth,
                            lineType = lineType,
                            imageUrl = iconId?.takeIf { it != -1L && it != 0L }?.let { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it).toString() },
                            startAt = if (startDate == null) Date() else df.parse(startDate),
                            endAt = if (endDate == null) {
                                if (startDate == null) Date() else df.parse(startDate)
                            } else df.parse(endDate),
                            createdAt = if (startDate == null) Date() else df.parse(startDate)
                    )

                    // 航跡ポイント
                    val recordPointCursor: Cursor = db.rawQuery("select * from trn_route_record where route_id = ? order by _id asc", arrayOf(cursor.getInt(cursor.getColumnIndex("_id")).toString()))
                    Log.e(OldKaizuVMigrateUtil::class.java.simpleName, "point count: ${recordPointCursor.count}")
                    try {

                    // A route with no points is skipped and no Record is inserted for it.
                    // Inserting the Record first is needed because its generated id becomes each
                    // point's recordId.
                    if (recordPointCursor.count > 0) {
                        val recordId = MyDatabase.db.recordDao().insert(recordData).toInt()

                        val pointList = ArrayList<RecordPoint>()
                        recordPointCursor.let {
                            while (it.moveToNext()) {
                                val recordPoint = RecordPoint(
                                        recordId = recordId,
                                        point = LatLng(it.getDouble(it.getColumnIndex("lat")), it.getDouble(it.getColumnIndex("lon"))),
                                        accuracy = it.getDouble(it.getColumnIndex("accuracy")).toFloat(),
                                        speed = it.getDouble(it.getColumnIndex("speed")).toFloat(),
                                        // record_time is in seconds, like r_date above.
                                        createdAt = Date((it.getDouble(it.getColumnIndex("record_time")) * 1000).toLong())
                                )
                                pointList.add(recordPoint)
                            }
                        }
                        // All points of one route are inserted in a single call after their Record
                        // exists.
                        MyDatabase.db.recordPointDao().insertAll(pointList)

                        // The distance is known only after the points are read, so it is written
                        // back to the Record that was already inserted.
                        val distance = MapLocation.totalDistance(pointList.map { it.point })

                        MyDatabase.db.recordDao().updateDistance(recordId, distance)
                    }
                    } finally {
                        // Closes the per-route cursor even when an insert throws, before the outer
                        // loop moves on.
                        recordPointCursor.close()
                    }
                }
            } catch (e: SQLException) {
                // The SQLException is logged and reported to Crashlytics both directly and through
                // CrashlyticsLog, then swallowed, so the caller still goes on to
                // migratePreferences.
                Log.e(OldKaizuVMigrateUtil::class.java.simpleName, e.message ?: "")
                FirebaseCrashlytics.getInstance().log(e.message ?: "SQLException message is null")
                FirebaseCrashlytics.getInstance().recordException(e)
                CrashlyticsLog.log("migrateDatabase", e)
            } finally {
                // Closes the cursor assigned last: the route cursor, or the spot cursor if the
                // failure came before the routes.
                cursor?.close()

                Log.d(OldKaizuVMigrateUtil::class.java.simpleName, "end old kaizuv db migrate")
                // Reports 100 on every exit, so a progress display completes even after an error.
                progressListener(message, 100)
            }
        }

        /**
         * Reads the old keys from the default SharedPreferences and writes them into
         * PreferenceHelper; when a key is absent, the default given here is used.
         */
        internal fun migratePreferences(context: Context) {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)

            PreferenceHelper.courceLine = pref.getBoolean("show_direction", true)
            PreferenceHelper.locationNotation = pref.getBoolean("show_lat_lon", true)
            // The old index strings "0", "1" and "2" become DEG, DMM and DMS; anything else
            // becomes DEG.
            PreferenceHelper.locationDisplayFormat = when (pref.getString("show_as_degree", "0")) {
                "0" -> "DEG"
                "1" -> "DMM"
                "2" -> "DMS"
                else -> "DEG"
            }
            PreferenceHelper.speedDistanceUnit = pref.getBoolean("show_speed_setting", true)
            PreferenceHelper.speedDistanceDisplayFormat = when (pref.getString("view_speed_setting", "0")) {
                "0" -> "meter"
                "1" -> "mile"
                else -> "meter"
            }
            PreferenceHelper.bearing = pref.getBoolean("bearing_setting", true)
            // Copied as-is, with "1" when the key is absent.
            PreferenceHelper.bearingDisplayFormat = pref.getString("select_bearing_setting", "1") ?: "1"
            PreferenceHelper.concentricCircle = pref.getBoolean("show_circle", true)
            Log.d(OldKaizuVMigrateUtil::class.java.simpleName, pref.getString("route_record_interval", "1") ?: "1")
            // Maps the old index to a new value: indexes 1 to 7 give 5, 10, 15, 30, 60, 300 and
            // 600, and anything else, 0 included, gives 1, so "4" gives 30. Non-numeric text makes
            // toInt throw, which the caller's catch handles.
            PreferenceHelper.voyageRecordInterval = when ((pref.getString("route_record_interval", "1") ?: "1").toInt()) {
                1 -> 5
                2 -> 10
                3 -> 15
                4 -> 30
                5 -> 60
                6 -> 300
                7 -> 600
                else -> 1
            }
            // The value is inverted: when ignore_accuracy is true, voyageRecordAccuracy becomes
            // false.
            PreferenceHelper.voyageRecordAccuracy = !pref.getBoolean("ignore_accuracy", false)
            // use_shove_gesture sets rotateMap, and use_rotate_gesture sets displaySkyView.
            PreferenceHelper.rotateMap = pref.getBoolean("use_shove_gesture", true)
            PreferenceHelper.displaySkyView = pref.getBoolean("use_rotate_gesture", true)

            // Only the mypoint layer flag is copied; the other layer settings keep their current
            // values, and the object is then assigned back.
            var layset = PreferenceHelper.layerSetting
            layset.mypoint = pref.getBoolean("show_mypoint_setting", true)
            PreferenceHelper.layerSetting = layset
        }
    }

}
