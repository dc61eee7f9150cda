/*
 * Saves the user's spots, plans and routes as a folder of JSON files, prunes old folders, zips a
 * folder for sharing, and restores the data from a zip or a folder. createNewBackup reads spots
 * from EntityCache and plans, routes and route points from MyDatabase, writes one JSON file per
 * list and per plan or route, and writes backup.json last. It then prunes stored folders through
 * backupCountOrganization before reporting success. backupShareIntent packs a folder into a zip
 * under cacheDir and wraps it in an ACTION_SEND intent. restoreBackupZip unpacks a picked zip and
 * restoreBackupCache reads a folder; both empty the user tables and insert everything in one Room
 * transaction, and callbacks run on GlobalScope's background threads.
 */
package jp.dordetia.nps.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.mapbox.mapboxsdk.geometry.LatLng

import java.io.File
import java.io.FileFilter
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import jp.dordetia.nps.MyEnvironment.Companion.isNps
import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.dto.backup.Backup
import jp.dordetia.nps.dto.backup.MySpot
import jp.dordetia.nps.dto.backup.MySpots
import jp.dordetia.nps.dto.backup.Plan
import jp.dordetia.nps.dto.backup.PlanPoint
import jp.dordetia.nps.dto.backup.PlanPoints
import jp.dordetia.nps.dto.backup.Plans
import jp.dordetia.nps.dto.backup.PlanSummary
import jp.dordetia.nps.dto.backup.Record
import jp.dordetia.nps.dto.backup.RecordPoint
import jp.dordetia.nps.dto.backup.RecordPoints
import jp.dordetia.nps.dto.backup.Records
import jp.dordetia.nps.dto.backup.RouteSummary
import jp.dordetia.nps.dto.backup.Version
import jp.dordetia.nps.helper.PreferenceHelper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.zeroturnaround.zip.ZipUtil

class BackupUtil {

    companion object {

        /**
         * Used under filesDir for stored backups and under cacheDir for shared zips; TMP_DIR +
         * BACKUP_DIR gives the single cache backup folder.
         */
        private const val BACKUP_DIR = "/backup"
        private const val TMP_DIR = "/tmp"
        private const val RESTORE_TMP_DIR = "/restore_tmp"

        /**
         * Removes every zip made earlier by backupShareIntent, so the cache holds only the zip
         * being shared.
         */
        private fun clearCacheBackupFiles(context: Context) {
            val cacheDir = File(context.cacheDir, BACKUP_DIR)
            FileUtil.deleteDirectoryRecursive(cacheDir)
        }

        /**
         * Runs at the start of restoreBackupZip and again in finishRestore, so a new restore never
         * sees files from an earlier one.
         */
        internal fun clearCacheRestoreTmpFiles(context: Context) {
            val cacheDir = File(context.cacheDir, RESTORE_TMP_DIR)
            FileUtil.deleteDirectoryRecursive(cacheDir)
        }

        /**
         * Reads the database path through writableDatabase, which opens the database if needed.
         * The filter keeps only files whose name equals the database file's own name, so the loop
         * sees at most that one file. The result is its modification time, or -1 when it is
         * absent; createNewBackup stores this value in backup.json.
         */
        fun dbLastModifiedAt(): Long {
                val dbfile = File(MyDatabase.db.openHelper.writableDatabase.path)
                val listFiles = dbfile.parentFile.listFiles(object : FileFilter {
                    override fun accept(pathname: File?): Boolean {
                        val filename = pathname?.name ?: return false
                        return filename == dbfile.name
                    }
                })
                var lastModifiedAt: Long = -1
                listFiles.forEach { file ->
                    if (file.lastModified() > lastModifiedAt) {
                        lastModifiedAt = file.lastModified()
                    }
                }
                Log.d(BackupUtil::class.simpleName, "" + lastModifiedAt)
                return lastModifiedAt
        }

        /**
         * Folders are named by createNewBackup with millisecond timestamps, so a descending name
         * sort puts the newest first while the names have the same digit count. A missing folder
         * gives an empty list.
         */
        fun backupDirs(context: Context): List<File> {
            val dir = File(context.filesDir, BACKUP_DIR)
            return if (dir.exists() && dir.isDirectory) {
                dir.listFiles().sortedByDescending { it.name }
            } else {
                listOf()
            }
        }

        /**
         * Keeps only the newest count folders: the list is sorted oldest first and dropLast(count)
         * leaves the older surplus to delete. With 5 folders and count 3, the 2 oldest are
         * removed; with count 0 every folder, including one just made, is removed. The callback
         * runs only after the deletions, inside the new coroutine.
         */
        fun backupCountOrganization(context: Context, count: Int, callback: () -> Unit) {
            if (count < 0) { // バックアップ保存件数 無制限
                callback.invoke()
                return
            }
            GlobalScope.launch {
                val list = backupDirs(context).sortedBy { it.name }
                val drops = list.dropLast(count)
                drops.forEach { dir ->
                    FileUtil.deleteDirectoryRecursive(dir)
                }
                callback.invoke()
            }
        }

        /**
         * Adds up file lengths, recursing into subfolders; a missing path or a plain file gives 0.
         */
        fun folderSize(directory: File): Long {
            var length: Long = 0
            if (directory.exists() && directory.isDirectory) {
            for (file in directory.listFiles()) {
                length += if (file.isFile) file.length()
                else folderSize(file)
            }
            }
            return length
        }

        /**
         * With toCacheDir the backup goes to one fixed folder under cacheDir, replaced on each
         * call; otherwise it goes to a new folder under filesDir named by the current time in
         * milliseconds. Progress restarts from 0 to 100 for each section under one message. On any
         * failure the folder is deleted and callback gets false, a null folder and a message.
         */
        fun createNewBackup(context: Context, toCacheDir: Boolean = false, callback: (isSuccess: Boolean, createdDir: File?, failureMessage: String?) -> Unit, progressListener: (tag: String, percent: Int) -> Unit) {
            GlobalScope.launch {
                var tmpPercent = 0
                val message = context.getString(R.string.progress_message_backup)
                // The folder name made from this timestamp is what backupDirs sorts on and what
                // backupShareIntent parses back into a date for the zip name.
                val timestamp = Date().time
                val backupDir = if (toCacheDir) {
                    File(context.cacheDir, TMP_DIR + BACKUP_DIR)
                } else {
                    File(context.filesDir, BACKUP_DIR + "/" + timestamp)
                }
                // Clears the fixed cache folder so files from an earlier backup, such as a route
                // file for a route since deleted, do not stay beside the new ones.
                if (backupDir.exists() && backupDir.isDirectory) {
                    backupDir.deleteRecursively()
                }
                Log.d(BackupUtil::class.simpleName, "" + backupDir)
                try {
                    backupDir.mkdirs()

                    val gson = Gson()

                    // マイポイントバックアップ
                    progressListener.invoke(message, tmpPercent)
                    val mySpotsFile = File(backupDir, "mypoints.json")
                    mySpotsFile.createNewFile()
                    // Only spots with an id are saved; their count goes into backup.json.
                    val mySpots = EntityCache.mySpotList.filter { it.id != null }
                    // Creation time is written in whole seconds, dividing milliseconds by 1000.
                    val mySpotsText = gson.toJson(MySpots(mySpots.map { MySpot(it.name, it.memo, it.icon.getTextValue(), it.colorString(context), it.latitude, it.longitude, it.createdAt.time / 1000, it.visible) }))
                    mySpotsFile.writeText(mySpotsText)
                    tmpPercent = 100
                    progressListener.invoke(message, tmpPercent)

                    // Stays empty when isNps() is false, so backup.json then lists no plans.
                    var plans: List<jp.dordetia.nps.db.entity.Plan> = listOf()
                    if (isNps()) {
                        // 航海計画バックアップ
                        tmpPercent = 0
                        progressListener.invoke(message, tmpPercent)
                        val plansFile = File(backupDir, "plans.json")
                        plansFile.createNewFile()
                        plans = MyDatabase.db.planDao().getAll().filter { it.id != null }
                        tmpPercent = 10
                        progressListener.invoke(message, tmpPercent)
                        // Departure and arrival stay null when unset; otherwise they are written
                        // in seconds.
                        val plansText = gson.toJson(Plans(plans.map { Plan(it.id!!, it.name, it.memo, it.colorString(context), it.lineType.getTextValueForJson(), it.lineWidth.toDouble(), it.departureAt?.let { date -> date.time / 1000 }, it.arrivalAt?.let { date -> date.time / 1000 }, it.visible) }))
                        plansFile.writeText(plansText)
                        tmpPercent = 20
                        progressListener.invoke(message, tmpPercent)
                        // Each plan gets its own file named by plan id, which is the name both
                        // restore methods look up; each point carries its position in the list as
                        // its index.
                        plans.forEachIndexed { i, plan ->
                            val planPoints = plan.points.mapIndexed { index, latLng -> PlanPoint(plan.id!!, index, latLng.latitude, latLng.longitude) }
                            val planPointsFile = File(backupDir, "planrecord_${plan.id!!}.json")
                            planPointsFile.createNewFile()
                            val planPointsText = gson.toJson(PlanPoints(planPoints))
                            planPointsFile.writeText(planPointsText)
                            // The last 80 percent is shared across plans: with 4 plans the steps
                            // are 40, 60, 80 and 100. When there are no plans the loop body never
                            // runs, so there is no division by zero.
                            tmpPercent = 20 + ((i+1).toFloat() / plans.size * 80).toInt()
                            progressListener.invoke(message, tmpPercent)
                        }
                        tmpPercent = 100
                        progressListener.invoke(message, tmpPercent)
                    }

                    // 航跡バックアップ
                    tmpPercent = 0
                    progressListener.invoke(message, tmpPercent)
                    val recordsFile = File(backupDir, "routes.json")
                    recordsFile.createNewFile()
                    val records = MyDatabase.db.recordDao().getAll().filter { it.id != null }
                    tmpPercent = 10
                    progressListener.invoke(message, tmpPercent)
                    // Route start and end are written as text in the device's default time zone,
                    // unlike the second counts used elsewhere.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    // An end time of 0 ms is written as an empty string instead of a formatted
                    // date.
                    val recordsText = gson.toJson(Records(records.map { Record(it.id!!, it.name, it.memo, it.colorString(context), it.lineType.getTextValueForJson(), it.lineWidth.toDouble(), simpleDateFormat.format(it.startAt), if (it.endAt.time == 0.toLong()) "" else simpleDateFormat.format(it.endAt), it.visible, null) }))
                    recordsFile.writeText(recordsText)
                    tmpPercent = 20
                    progressListener.invoke(message, tmpPercent)
                    // Loads each route's points with a separate query and writes them to
                    // record_<id>.json, with times in seconds.
                    records.forEachIndexed { i, record ->
                        val recordPoints = MyDatabase.db.recordPointDao().findByRecordId(record.id!!).map { RecordPoint(record.id!!, it.point.latitude, it.point.longitude, it.createdAt.time / 1000, it.accuracy.toDouble(), it.speed.toDouble()) }
                        val recordPointsFile = File(backupDir, "record_${record.id!!}.json")
                        recordPointsFile.createNewFile()
                        val recordPointsText = gson.toJson(RecordPoints(recordPoints))
                        recordPointsFile.writeText(recordPointsText)
                        tmpPercent = 20 + ((i+1).toFloat() / records.size * 80).toInt()
                        progressListener.invoke(message, tmpPercent)
                    }
                    tmpPercent = 100
                    progressListener.invoke(message, tmpPercent)

                    // backup.jsonバックアップ
                    val backupFile = File(backupDir, "backup.json")
                    backupFile.createNewFile()
                    val mySpotCnt = mySpots.size
                    val planSummary = plans.map { PlanSummary(it.id!!, it.points.size) }
                    // Point counts come from a separate count query per route, not from the points
                    // already written.
                    val recordSummary = records.map { RouteSummary(it.id!!, MyDatabase.db.recordPointDao().count(it.id!!)) }
                    val version = Version(Build.MODEL, "Android" + Build.VERSION.RELEASE, Util.versionName(context))
                    val dbLastModifiedAt = dbLastModifiedAt()
                    val backupText = gson.toJson(Backup(mySpotCnt, planSummary, recordSummary, version, dbLastModifiedAt))
                    backupFile.writeText(backupText)

                    // Success is reported from the pruning step, so by the time the caller hears
                    // of it, older stored folders beyond the limit are gone.
                    backupCountOrganization(context, PreferenceHelper.backupSaveLimit) {
                        callback.invoke(true, backupDir, null)
                    }
                    // Only stored backups update the last backup date; the cache copy does not.
                    if (!toCacheDir) {
                        PreferenceHelper.lastHistoryBackupDate = Date()
                    }
                } catch (e: IOException) {
                    if (backupDir.exists() && backupDir.isDirectory) {
                        backupDir.deleteRecursively()
                    }
                    callback.invoke(false, null, context.getString(R.string.backup_error_dialog_general_message))
                } catch (e: OutOfMemoryError) {
                    if (backupDir.exists() && backupDir.isDirectory) {
                        backupDir.deleteRecursively()
                    }
                    callback.invoke(false, null, context.getString(R.string.backup_error_dialog_message))
                } catch (t: Throwable) {
                    if (backupDir.exists() && backupDir.isDirectory) {
                        backupDir.deleteRecursively()
                    }
                    callback.invoke(false, null, context.getString(R.string.backup_error_dialog_general_message))
                }
            }
        }

        /**
         * Runs on the caller's thread, including the zip packing. The zip name takes its date from
         * the folder name when that is a millisecond number; otherwise, as for the fixed cache
         * folder, the current time is used. The date is formatted as yyyyMMdd_HHmmss.
         */
        fun backupShareIntent(context: Context, directory: File): Intent {

            // Earlier zips are removed first, so the cache does not keep growing with each share.
            clearCacheBackupFiles(context)

            Log.d(BackupUtil::class.simpleName, directory.toString())
            Log.d(BackupUtil::class.simpleName, directory.name)
            val timestamp = directory.name
            val date = if (timestamp.toLongOrNull() != null) {
                Date(timestamp.toLong())
            } else {
                Date()
            }
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
            val appName = if (isNps()) "nps" else "KaichouzuV"
            val cache = File(context.cacheDir, BACKUP_DIR + "/${appName}_backup_${simpleDateFormat.format(date)}" + ".zip")
            // Only the parent folder and an empty file are prepared here; ZipUtil.pack then writes
            // the archive into it.
            if (!cache.exists()) {
                cache.parentFile.mkdirs()
                cache.createNewFile()
            }
            ZipUtil.pack(directory, cache)
            // The authority must match a FileProvider declared for the app, and its paths must
            // cover cacheDir, or getUriForFile throws.
            val cacheUri = FileProvider.getUriForFile(context, "jp.dordetia.kaichouzutile2.provider", cache)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "application/zip"
            shareIntent.putExtra(Intent.EXTRA_STREAM, cacheUri)
            return shareIntent
        }

        /**
         * Progress first reports the steps "importing", "uncompress" and "restore", then one tag
         * per data section. Every failure goes to listener as false with a message, and success as
         * true with an empty message.
         */
        fun restoreBackupZip(context: Context, uri: Uri, listener: (isSuccess: Boolean, failureMessage: String) -> Unit, progressListener: (tag: String, percent: Int) -> Unit) {
            GlobalScope.launch {
                clearCacheRestoreTmpFiles(context)

                progressListener.invoke("importing", 0)
                val tmpZipFile = File(context.cacheDir, RESTORE_TMP_DIR + "/restore.zip")
                if (!tmpZipFile.exists()) {
                    tmpZipFile.parentFile.mkdirs()
                }
                // Returns false when the content cannot be copied; that case goes to the else
                // branch at the end and is reported like a broken zip.
                val result = FileUtil.copyUriTo(context, uri, tmpZipFile)
                Log.d(BackupUtil::class.simpleName, "zip copy result: $result")
                progressListener.invoke("uncompress", 0)
                val tmpZipDir = File(context.cacheDir, RESTORE_TMP_DIR + "/restore")
                if (result) {
                    try {
                        // A bad archive stops the restore here; the temporary files are left for
                        // the next clear.
                        ZipUtil.unpack(tmpZipFile, tmpZipDir)
                    } catch (e: Exception) {
                        listener.invoke(false, "不正なzipです")
                        return@launch
                    }
                    // backup.json が直下に無ければ一階層下のディレクトリを探す
                    val backupJson = File(tmpZipDir, "backup.json")
                    val outputZipDir = if (backupJson.isFile) {
                        tmpZipDir
                    } else {
                        tmpZipDir.listFiles().firstOrNull { it.isDirectory && File(it, "backup.json").isFile }
                    }
                    if (outputZipDir == null) {
                        listener.invoke(false, "不正なzipです")
                        return@launch
                    }
                    val routesStr = context.getString(R.string.koukai_kiroku)
                    progressListener.invoke("restore", 0)
                    try {
                        val gson = Gson()
                        // Clearing and all inserts share one transaction, so an exception thrown
                        // inside rolls back the clear as well and the old data stays.
                        MyDatabase.db.runInTransaction {
                            MyDatabase.clearMyTables()

                            // マイポイントリストア
                            progressListener.invoke("マイポイント", 0)
                            val mySpotFile = File(outputZipDir, "mypoints.json")
                            if (mySpotFile.exists()) {
                                // A null parse result skips spots without failing the restore.
                                MySpots.parseJson(mySpotFile)?.let { json ->
                                    json.points.map { point -> point.convertTo() }.let { list ->
                                        EntityCache.insertAllMySpot(list)
                                    }
                                }
                            }
                            progressListener.invoke("マイポイント", 100)


                            if (isNps()) {
                                progressListener.invoke("航海計画", 0)
                                val planFile = File(outputZipDir, "plans.json")
                                if (planFile.exists()) {
                                    // A null parse result gives a count of 0 and no plans
                                    // inserted.
                                    val json = Plans.parseJson(planFile)
                                    // 航海計画
                                    val planCount = json?.plans?.size?:0
                                    json?.plans?.forEachIndexed { currentCount, plan ->
                                        val insertedPlanId = plan.convertTo()
                                        val planPointsJsonFile = File(outputZipDir, "planrecord_" + plan.plan_id + ".json")
                                        if (planPointsJsonFile.exists()) {
                                            // Points replace those from convertTo only when the
                                            // point file exists and parses; they are taken in file
                                            // order, not by their index field.
                                            val planPointsJson = FileReader(planPointsJsonFile).use { reader -> gson.fromJson<PlanPoints>(JsonReader(reader), object : TypeToken<PlanPoints>() {}.type) }
                                            planPointsJson?.records?.map { LatLng(it.lat, it.lon) }?.let {
                                                insertedPlanId.points = it
                                            }
                                        }
                                        MyDatabase.db.planDao().insert(insertedPlanId)
                                        // With 4 plans the steps are 25, 50, 75 and 100.
                                        progressListener.invoke("航海計画", ((currentCount + 1).toFloat() / planCount * 100).toInt())
                                    }
                                }
                                progressListener.invoke("航海計画", 100)
                            }

                            // 航跡
                            val routeFile = File(outputZipDir, "routes.json")
                            if (routeFile.exists()) {
                                val json = Records.parseJson(routeFile)
                                val recordCount = json?.routes?.size?:0
                                json?.routes?.forEachIndexed { currentCount, routeJson ->
                                    val recordPointsJsonFile = File(outputZipDir, "record_" + routeJson.route_id + ".json")
                                    if (recordPointsJsonFile.exists()) {
                                        val recordPointsJson = RecordPoints.parseJson(recordPointsJsonFile)
                                        if (recordPointsJson != null && recordPointsJson.records.isNotEmpty()) {
                                            val recordEntity = routeJson.convertTo().apply {
                                                // Start and end come from the first and last point,
                                                // and the distance is recomputed from all points,
                                                // not read from the route file.
                                                startAt = Date(recordPointsJson.records.first().record_time)
                                                endAt = Date(recordPointsJson.records.last().record_time)
                                                createdAt = startAt
                                                val latLngs = recordPointsJson.records.map { LatLng(it.lat, it.lon) }.toMutableList()
                                                distance = MapLocation.totalDistance(latLngs)
                                            }
                                            // Points are linked to the id returned by this insert,
                                            // not to route_id from the file.
                                            val recordId = MyDatabase.db.recordDao().insert(recordEntity)
                                            recordPointsJson.records.forEach {
                                                MyDatabase.db.recordPointDao().insert(it.convertTo(recordId.toInt()))
                                            }
                                        }
                                    }
                                    // With 3 routes the steps are 33, 66 and 100.
                                    progressListener.invoke(routesStr, ((currentCount + 1).toFloat() / recordCount * 100).toInt())
                                }
                            }
                            progressListener.invoke(routesStr, 100)

                        }
                    } catch(e:Exception) {
                        e.printStackTrace()
                        listener.invoke(false, "不正なzipです")
                        return@launch
                    }
                    listener.invoke(true, "")
                } else {
                    listener.invoke(false, "不正なzipです")
                }
            }
        }

        /**
         * Ends a restore: its temporary files are removed and the app restarts from the given
         * intent's activity, or from the launcher activity, so every screen reads the restored data.
         */
        fun finishRestore(context: Context, intent: Intent?, callback: () -> Unit) {
            // Runs on the caller's thread, unlike the restore methods.
            clearCacheRestoreTmpFiles(context)
            // Falls back to the launcher intent when no intent is given; if neither yields a
            // component, nothing restarts but callback still runs.
            val component = (intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName))?.component
            if (component != null) {
                // makeRestartActivityTask clears the current task and starts the component as its
                // new root.
                context.startActivity(Intent.makeRestartActivityTask(component))
            }
            callback()
        }

        /**
         * Same restore steps as restoreBackupZip, but reading from an existing folder such as the
         * fixed cache backup. backup.json must be directly inside it, since no subfolder is
         * searched. The folder is not deleted afterwards, and failures report a different message.
         */
        fun restoreBackupCache(context: Context, backupCacheDir: File, listener: (isSuccess: Boolean, failureMessage: String) -> Unit, progressListener: (tag: String, percent: Int) -> Unit) {
            GlobalScope.launch {
                val targetDir = if (File(backupCacheDir, "backup.json").isFile) {
                    backupCacheDir
                } else {
                    null
                }
                if (targetDir == null) {
                    listener.invoke(false, "不正なバックアップデータです")
                    return@launch
                }
                val routesStr = context.getString(R.string.koukai_kiroku)
                try {
                    val gson = Gson()
                    // As in restoreBackupZip, an exception inside this block rolls back the table
                    // clear too.
                    MyDatabase.db.runInTransaction {
                        MyDatabase.clearMyTables()

                        // マイポイントリストア
                        progressListener.invoke("マイポイント", 0)
                        val mySpotFile = File(targetDir, "mypoints.json")
                        if (mySpotFile.exists()) {
                            MySpots.parseJson(mySpotFile)?.let { json ->
                                json.points.map { point -> point.convertTo() }.let { list ->
                                    EntityCache.insertAllMySpot(list)
                                }
                            }
                        }
                        progressListener.invoke("マイポイント", 100)


                        if (isNps()) {
                            progressListener.invoke("航海計画", 0)
                            val planFile = File(targetDir, "plans.json")
                            if (planFile.exists()) {
                                val json = Plans.parseJson(planFile)
                                // 航海計画
                                val planCount = json?.plans?.size?:0
                                // Plan ids in the file only select the point file; the entity from
                                // convertTo is what gets inserted.
                                json?.plans?.forEachIndexed { currentCount, plan ->
                                    val insertedPlanId = plan.convertTo()
                                    val planPointsJsonFile = File(targetDir, "planrecord_" + plan.plan_id + ".json")
                                    if (planPointsJsonFile.exists()) {
                                        val planPointsJson = FileReader(planPointsJsonFile).use { reader -> gson.fromJson<PlanPoints>(JsonReader(reader), object : TypeToken<PlanPoints>() {}.type) }
                                        planPointsJson?.records?.map { LatLng(it.lat, it.lon) }?.let {
                                            insertedPlanId.points = it
                                        }
                                    }
                                    MyDatabase.db.planDao().insert(insertedPlanId)
                                    progressListener.invoke("航海計画", ((currentCount + 1).toFloat() / planCount * 100).toInt())
                                }
                            }
                            progressListener.invoke("航海計画", 100)
                        }

                        // This path reports route progress from 0 before reading routes.json; the
                        // zip path does not.
                        progressListener.invoke(routesStr, 0)
                        // 航跡
                        val routeFile = File(targetDir, "routes.json")
                        if (routeFile.exists()) {
                            val json = Records.parseJson(routeFile)
                            val recordCount = json?.routes?.size?:0
                            // A route is inserted only when its point file exists and holds at
                            // least one point; skipped routes still advance progress.
                            json?.routes?.forEachIndexed { currentCount, routeJson ->
                                val recordPointsJsonFile = File(targetDir, "record_" + routeJson.route_id + ".json")
                                if (recordPointsJsonFile.exists()) {
                                    val recordPointsJson = RecordPoints.parseJson(recordPointsJsonFile)
                                    if (recordPointsJson != null && recordPointsJson.records.isNotEmpty()) {
                                        val recordEntity = routeJson.convertTo().apply {
                                            startAt = Date(recordPointsJson.records.first().record_time)
                                            endAt = Date(recordPointsJson.records.last().record_time)
                                            createdAt = startAt
                                            val latLngs = recordPointsJson.records.map { LatLng(it.lat, it.lon) }.toMutableList()
                                            distance = MapLocation.totalDistance(latLngs)
                                        }
                                        // Points are linked to this new id, not to route_id from
                                        // the file.
                                        val recordId = MyDatabase.db.recordDao().insert(recordEntity)
                                        recordPointsJson.records.forEach {
                                            MyDatabase.db.recordPointDao().insert(it.convertTo(recordId.toInt()))
                                        }
                                    }
                                }
                                progressListener.invoke(routesStr, ((currentCount + 1).toFloat() / recordCount * 100).toInt())
                            }
                        }
                        progressListener.invoke(routesStr, 100)

                    }
                } catch(e:Exception) {
                    // Any Exception from parsing or inserting lands here after the rollback.
                    e.printStackTrace()
                    listener.invoke(false, "不正なバックアップデータです")
                    return@launch
                }
                // Reached only after the transaction has committed.
                listener.invoke(true, "")
            }
        }
    }

}
