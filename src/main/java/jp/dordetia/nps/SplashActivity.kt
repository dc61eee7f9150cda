/*
 * Runs app startup behind a splash screen. It first asks once for permission to read photos, then
 * routes on the launch intent: an opened zip leads to a restore confirmation, a GPX or XML file
 * leads to an import dialog, and anything else goes straight to launchProcess. launchProcess
 * chains the startup steps through callbacks, and each step method takes a listener that it calls
 * when it finishes, often from a background, coroutine or OkHttp thread. UI work is therefore
 * pushed back to the main thread through _handler, runOnUiThread or Main coroutines.
 * launchActivity ends the chain by opening MainActivity with any collected errors.
 */
package jp.dordetia.nps

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.OnScanCompletedListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivitySplashBinding
import jp.dordetia.nps.databinding.FragmentLicenseDialogBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.BackupListItem
import jp.dordetia.nps.fragment.GpxImportDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.BackupUtil
import jp.dordetia.nps.util.ContentUtil
import jp.dordetia.nps.util.FileUtil
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Besides being the splash screen, it receives the GPX import dialog's outcome and the runtime
 * permission result, and both resume the startup flow below.
 */
class SplashActivity : BaseActivity(),
    GpxImportDialogFragment.GpxImportDialogFragmentListener,
    ActivityCompat.OnRequestPermissionsResultCallback
{
    // launchActivity nests the error list under ERROR_MESSAGES_KEY inside a Bundle stored under
    // SPLASH_ACTIVITY_BUNDLE_KEY, so a receiver must unwrap both keys. SPLASH_TIME is the delay in
    // milliseconds before MainActivity opens, and REQUEST_PERMISSION pairs the request with its
    // result.
    companion object {
        const val ERROR_MESSAGES_KEY = "ERROR_MESSAGES"
        const val SPLASH_ACTIVITY_BUNDLE_KEY = "SPLASH_ACTIVITY_BUNDLE_KEY"
        private const val SPLASH_TIME = 1000L
        private const val REQUEST_PERMISSION = 10
    }

    // This is assigned in onCreate, so addDebugMessage, progressMessage and hideProgress must not
    // touch it before then.
    private lateinit var binding: ActivitySplashBinding

    // Bound to the main looper, it carries work out of OkHttp callback threads onto the UI thread
    // and delays launchActivity.
    val _handler = Handler(Looper.getMainLooper())

    // Guards _debugMessage, since addDebugMessage is called from the main thread, coroutine
    // threads and OkHttp threads.
    private val _debugLock = ReentrantLock()
    // Rolling log of (time, thread tag, text), oldest first, capped at 50 entries by
    // addDebugMessage.
    private val _debugMessage = arrayListOf<Triple<LocalDateTime,String,String>>()
    // Does nothing outside debug builds. Otherwise it appends an entry and rebuilds the whole
    // on-screen text while still holding the lock, so the snapshot matches the list at that
    // moment. It then hands the snapshot to a Main coroutine, because the caller may not be on the
    // UI thread.
    fun addDebugMessage(msg: String) {
        if (BuildConfig.BUILD_TYPE != "debug") return
        _debugLock.withLock {
            // The tag is "UI" on the main thread and "NOUI" anywhere else, which shows which
            // thread each step ran on.
            val isMainThread = Thread.currentThread() == Looper.getMainLooper().thread
            _debugMessage.add(Triple(LocalDateTime.now(),if (isMainThread) "UI" else "NOUI",msg))
            // Drops from the front, so the 51st message pushes out the oldest and 50 remain.
            while(_debugMessage.size > 50) _debugMessage.removeAt(0)
            val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
            val debugMessageFormatter = DebugMessageFormatter(formatter)
            val msgtxt = _debugMessage.joinToString("\n") { debugMessageFormatter(it) }
            Log.d(SplashActivity::class.simpleName,"### " + _debugMessage.size + " " +msg)
            // The TextView may only be changed on the UI thread. Each post carries the full text,
            // so whichever post runs last sets what is shown.
            CoroutineScope(Dispatchers.Main).launch {
                binding.debugMessageLayout.findViewById<TextView>(R.id.debugText).text = msgtxt
            }
        }
    }

    // Inflates the layout, then either requests the missing read permission and waits for
    // onRequestPermissionsResult, or calls run directly.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create an instance
        binding = ActivitySplashBinding.inflate(layoutInflater)

        // Set a content view using the binding
        setContentView(binding.root)

        // The debug log panel stays hidden except in debug builds.
        if (BuildConfig.BUILD_TYPE == "debug") {
            binding.debugMessageLayout.visibility = View.VISIBLE
        }

        // NOTE: 権限リクエストが必要な場合は一度だけリクエストする
        var permissionsTmp = arrayListOf<String>()
        addDebugMessage("sdk_int: ${Build.VERSION.SDK_INT}")
        // From API 33 (SDK_INT above 32) photo access is READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE. reloadExifCache repeats the same split.
        if (Build.VERSION.SDK_INT > 32) {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                addDebugMessage("add request permission READ_MEDIA_IMAGES")
                permissionsTmp.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                addDebugMessage("add request permission READ_EXTERNAL_STORAGE")
                permissionsTmp.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        // Startup is split here. When a request is made, run happens only from the permission
        // callback, so it is not called twice.
        if (permissionsTmp.isNotEmpty()) {
            addDebugMessage("reqeust permission")
            ActivityCompat.requestPermissions(this, permissionsTmp.toTypedArray(), REQUEST_PERMISSION)
        } else {
            run()
        }
    }

    // Both grant and denial continue startup; the outcome is only logged here. Later steps such as
    // reloadExifCache check the permission again and skip their work when it is missing.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        addDebugMessage("reqeust permission result code: ${requestCode}")
        // Results for other request codes are ignored and do not start run.
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addDebugMessage("reqeust permission result granted: true")
            } else {
                addDebugMessage("reqeust permission result granted: false")
            }
            // run is reached whether or not the permission was granted.
            CoroutineScope(Dispatchers.Main).launch {
                run()
            }
        }
    }

    // Chooses the startup path from the launch intent. Each branch either shows a dialog whose
    // buttons later call launchProcess, or calls launchProcess at once.
    private fun run() {
        addDebugMessage("run called")
        if (intent?.action == Intent.ACTION_VIEW) {
            // When no name can be found this becomes empty, so the ".gpx" name check below is
            // simply false.
            var fname = FileUtil.getFileNameFromUri(this, intent.data) ?: ""
            Log.d(SplashActivity::class.simpleName, "type: ${intent.type} fname: ${fname}")
            val uri = intent.data
            // Only the exact MIME type application/zip is handled as a backup archive.
            if ("application/zip" == intent.type) {
                // A VIEW intent without data falls back to normal startup, and the return leaves
                // run.
                uri ?: run {
                    launchProcess()
                    return
                }
                Log.d(SplashActivity::class.simpleName, "receive: ${uri}")
                // The dialog cannot be cancelled, so the user must choose restore or cancel;
                // cancel resumes normal startup. getButton only works after show, which is why the
                // red colour is set at the end of the chain.
                AlertDialog.Builder(this)
                    .setTitle("リストア注意点")
                    .setMessage(R.string.restore_dialog_message)
                    .setPositiveButton("リストアする") { _, which ->
                        BackupUtil.restoreBackupZip(
                            this,
                            uri,
                            { res, msg -> runOnUiThread {
                                // Restore results are wrapped in runOnUiThread so these dialogs
                                // are built on the UI thread. With isPlayREL the user is told the
                                // app will restart and finishRestore runs on OK; otherwise it only
                                // logs. Either way, RestoreDialogResultListener then receives the
                                // result.
                                if (MyEnvironment.isPlayREL) {
                                    AlertDialog.Builder(this)
                                        .setMessage("リストア完了しました\nスポット情報やメモに追加した画像等を読み込むためアプリを再起動します")
                                        .setPositiveButton(R.string.ok) { _, which ->
                                            BackupUtil.finishRestore(
                                                this,
                                                null
                                            ) {
                                            }
                                        }
                                        .setCancelable(false)
                                        .show()
                                } else {
                                    Log.d(SplashActivity::class.simpleName, "no action")
                                }
                                RestoreDialogResultListener(this).invoke(res, msg)
                            } },
                            RestoreDialogProgressListener(this))
                    }
                    .setNegativeButton(R.string.cancel) { _, which ->
                        launchProcess()
                    }
                    .setCancelable(false)
                    .show()
                    .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
            } else {
                // The regex looks for "/gpx" or "/xml" anywhere in the MIME type, so
                // application/gpx+xml and text/xml both match. The name test is case-sensitive, so
                // a file named "route.GPX" with no matching type falls through to launchProcess.
                if ((if (intent.type != null) Regex("/((gpx)|(xml))").containsMatchIn(intent.type!!) else false)
                    || fname.endsWith(".gpx")
                ) {
                    // A missing data Uri skips the import and starts normally.
                    uri ?: run {
                        launchProcess()
                        return
                    }
                    Log.d(SplashActivity::class.simpleName, "receive: ${uri}")
                    // Startup resumes through gpxImported or cancelGpxImport, and both call
                    // launchProcess. After a recreation the dialog kept from before goes on alone.
                    if (supportFragmentManager.findFragmentByTag(GpxImportDialogFragment::class.simpleName) == null) {
                        // Shown only when no dialog with this tag exists, so a recreated activity
                        // does not stack a second import dialog.
                        val fragment = GpxImportDialogFragment.newInstance(uri)
                        fragment.show(supportFragmentManager, GpxImportDialogFragment::class.simpleName)
                    }
                }
                else {
                    // Any other viewed file type is ignored and startup proceeds.
                    launchProcess()
                }
            }
        } else {
            // Reached for launches that are not VIEW intents, such as a start from the launcher.
            Log.d(SplashActivity::class.simpleName, "none")
            launchProcess()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // Decides whether an automatic backup is due and calls the listener with null on every path
    // where it skips. The first checks read preferences on the caller's thread; the database and
    // backup checks run in a GlobalScope coroutine.
    fun regularBackup(listener: (String?) -> Unit = RegularBackupCallback)
    {
        addDebugMessage("checkSpotUpdate start")
        val interval = PreferenceHelper.backupInterval
        // A negative interval turns automatic backup off.
        if (interval < 0) {
            addDebugMessage("checkSpotUpdate end 1")
            listener(null)
            return
        }
        // With no recorded backup date, the age check is skipped and the database checks below
        // decide.
        val latestDate: Date? = PreferenceHelper.lastHistoryBackupDate
        if (latestDate != null) {
            // Interval codes 1, 2 and 3 become 1, 7 and 30 days back. Any other code stops here
            // without a backup.
            val days = when (interval) {
                1 -> -1
                2 -> -7
                3 -> -30
                else -> null
            }
            if (days == null) {
                addDebugMessage("checkSpotUpdate end 2")
                listener(null)
                return
            }
            val c = Calendar.getInstance()
            c.add(Calendar.DATE, days)
            // Worked example: interval 2 gives now minus 7 days. If the last backup was 3 days
            // ago, that cutoff is older than the backup, so no backup runs. A backup 10 days old
            // passes the check and goes on to the database checks.
            if (c.time.time < latestDate.time) {
                Log.d(SplashActivity::class.simpleName, "don't run backup")
                addDebugMessage("checkSpotUpdate end 3")
                listener(null)
                return
            }
        }
        // Runs off the UI thread, so the database queries do not block it. The listener is then
        // called from that background thread.
        GlobalScope.launch {
            // An empty database is never backed up.
            if (MyDatabase.isEmpty()) {
                Log.d(SplashActivity::class.simpleName, "don't run db empty")
                addDebugMessage("checkSpotUpdate end 4")
                listener(null)
                return@launch
            }
            val dirs = ArrayList<BackupListItem>()
            BackupUtil.backupDirs(MyApplication.applicationContext()).forEach {
                dirs.add(BackupListItem.newInstance(it))
            }
            if (dirs.size > 0) {
                // Takes the db_timestamp stored in the backup with the latest backupDate. If that
                // summary is missing it uses 0, so a database with any positive modification time
                // gets a new backup.
                val newest_db_timestamp = dirs.maxByOrNull { it.backupDate }?.backupSummary?.db_timestamp ?: 0
                // Skips when the database has not changed since the newest backup was made.
                if (BackupUtil.dbLastModifiedAt() <= newest_db_timestamp) {
                    Log.d(SplashActivity::class.simpleName, "don't run backup already saved")
                    addDebugMessage("checkSpotUpdate end 5")
                    listener(null)
                    return@launch
                }
            }
            Log.d(SplashActivity::class.simpleName, "run backup")
            BackupUtil.createNewBackup(this@SplashActivity, false,
                RegularBackupSpotUpdateListener(this@SplashActivity, listener),
                RegularBackupProgressListener(this@SplashActivity))
        }
    }

    // Runs the Billing check on the main thread. Billing.subscribedExecute decides which of the
    // two actions runs, and both are given the same listener.
    fun checkSubscribe(listener: () -> Unit = SubscribeNoOp) {
        addDebugMessage("checkSubscribe start")
        GlobalScope.launch(Dispatchers.Main) {
            // Both outcomes continue startup, so subscription status never holds up the launch; a
            // subscriber's expiry date is fetched first.
            Billing.subscribedExecute(
                RequestExpireDateAction(this@SplashActivity, listener),
                SubscribeFalseAction(this@SplashActivity, listener))
        }
    }

    // A one-time data repair tracked by the recoverdCode preference. It runs on a GlobalScope
    // coroutine and calls the listener from that thread.
    fun recoverDB(listener: () -> Unit = RecoverDbCallback) {
        addDebugMessage("recoverDB start")
        GlobalScope.launch {
            var currentCode = PreferenceHelper.recoverdCode
            // Only stores still below code 1 are repaired. Afterwards the code is saved as 1, so
            // later launches skip the scan.
            if (currentCode < 1) {
                EntityCache.mySpotList.forEach {
                    // A createdAt with 10 or fewer digits is treated as seconds. For example,
                    // 1600000000 becomes 1600000000000 milliseconds, while 13-digit millisecond
                    // values are left as they are.
                    if (it.createdAt.time.toString().length <= 10) {
                        it.createdAt = Date(it.createdAt.time * 1000)
                        EntityCache.updateMySpot(it)
                    }
                }
                currentCode = 1
            }
            // The preference is written only when the code actually changed.
            if (currentCode != PreferenceHelper.recoverdCode) {
                PreferenceHelper.recoverdCode = currentCode
            }
            addDebugMessage("recoverDB end")
            listener()
        }
    }

    // Compares the latest published map style name with the stored one. If they match, or the
    // request fails or has no body, startup simply continues. If they differ, the new name is
    // stored silently when the default style is in use; otherwise the user is asked whether to
    // update. Every outcome ends in the listener.
    fun styleVersionCheck(listener: () -> Unit = StyleVersionCheckCallback) {
        addDebugMessage("styleVersionCheck start")
        // Builds a new client for this one request.
        val okHttpClient = OkHttpClient()
        val requestBuilder = Request.Builder()
        val request = requestBuilder
            .url(String.format("https://tiles.geoservice.example/styles/latest-kaichozu-style"))
            .build()
        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread rather
        // than the UI thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            // A network failure leaves the current style unchanged.
            override fun onFailure(call: Call, e: IOException) {
                // 通信失敗時
                Log.d(SplashActivity::class.simpleName, "${e.message ?: ""}")
                addDebugMessage("styleVersionCheck end false")
                listener()
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.body != null) {
                    // 返り値からBodyを取り出してから文字列に変換
                    val jsonstring = response.body?.string()?.replace("\n","")
                    if (PreferenceHelper.styleJsonName != jsonstring) {
                        // Preference writes that lead to a dialog, and the dialog itself, are
                        // moved to the main thread through the handler.
                        _handler.post {
                            // With the default style, the new name is adopted without asking the
                            // user.
                            if (PreferenceHelper.isDefaultStyle()) {
                                PreferenceHelper.styleJsonName = jsonstring!!
                                Log.d(SplashActivity::class.simpleName, "set style: ${PreferenceHelper.styleJsonName}")
                                addDebugMessage("styleVersionCheck end 1")
                                listener()
                            } else {
                                android.app.AlertDialog.Builder(this@SplashActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.new_style_dialog_message)
                                    .setPositiveButton(R.string.ok2) { dialog, which ->
                                        CoroutineScope(Dispatchers.Default).launch {
                                            // All three callbacks end in listener, so startup
                                            // continues whether the style update succeeds or takes
                                            // either of the other two outcomes.
                                            MyApplication.styleUpdateWorker(this@SplashActivity,jsonstring,
                                                {
                                                    addDebugMessage("styleVersionCheck end 2")
                                                    listener()
                                                }, { message ->
                                                    addDebugMessage("styleVersionCheck end 3")
                                                    listener()
                                                }, { message ->
                                                    addDebugMessage("styleVersionCheck end 4")
                                                    listener()
                                                })
                                        }
                                    }
                                    .setNegativeButton(R.string.cancel) { dialog, which ->
                                        addDebugMessage("styleVersionCheck end 5")
                                        listener()
                                    }
                                    .show()
                            }
                        }
                    } else {
                        addDebugMessage("styleVersionCheck end 6")
                        listener()
                    }
                   Log.d(SplashActivity::class.simpleName, "${jsonstring ?: ""}")
                } else {
                    addDebugMessage("styleVersionCheck end 7")
                    listener()
                }
            }
        })
    }

    // Loads the spot list into EntityCache on a GlobalScope coroutine and calls the listener from
    // that thread once loading returns.
    fun loadDbData(listener: () -> Unit = LoadDbDataCallback) {
        addDebugMessage("loadDbData start")
        GlobalScope.launch {
            EntityCache.loadMySpotList()
            addDebugMessage("loadDbData end")
            listener()
        }
    }

    // Each step starts from the previous step's callback, so the order here is the run order.
    // Several steps hop threads, so the "end" message below is logged before the chain finishes.
    // After the policy agreement, LaunchProcessStep runs the remaining steps.
    fun launchProcess() {
        addDebugMessage("launchProcess start")
        // A new list for each call, handed to LaunchProcessStep.
        var errorMessages: ArrayList<Pair<String, String>> = arrayListOf()

        scanMediaFiles {
            checkLicensePermission(LaunchProcessStep(this, errorMessages))
        }
        addDebugMessage("launchProcess end")
    }

    // After SPLASH_TIME (1000 ms) on the main handler, it records the launch version code and
    // opens MainActivity. The activity then finishes itself, so Back does not return to the splash
    // screen. Errors are attached only when the list is non-null and non-empty.
    fun launchActivity(errorMessages: List<Pair<String,String>>? = null) {
        addDebugMessage("launchActivity")
        _handler.postDelayed({
            // reloadExifCache compares the stored code with this same value, so once this is
            // written its prompt is skipped on later launches.
            PreferenceHelper.lastLaunchVersionCode = 78
            // Start next Activity
            val intent = Intent(this@SplashActivity, MainActivity::class.java)

            if (errorMessages != null && errorMessages.isNotEmpty()) {
                val bundle = Bundle()
                // Copied into an ArrayList because putSerializable needs a Serializable object;
                // Kotlin's Pair is Serializable, and so is ArrayList.
                bundle.putSerializable(ERROR_MESSAGES_KEY, ArrayList<Pair<String,String>>(errorMessages))
                intent.putExtra(SPLASH_ACTIVITY_BUNDLE_KEY, bundle)
            }
            startActivity(intent)
            // Kill current activity
            finish()
        }, SPLASH_TIME)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Posts the stored spot version to the update-check endpoint. A status of "20" passes control
    // to updateSpotData, which calls the listener itself. Any other status calls listener(true). A
    // missing status or a network failure calls listener(false).
    fun checkSpotUpdate(listener: (Boolean) -> Unit) {
        addDebugMessage("checkSpotUpdate start")
        val okHttpClient = OkHttpClient()
        val bodyBuilder = FormBody.Builder()
        bodyBuilder.add("version", PreferenceHelper.spotVersion)
        // Requests with isNps send newpec=true; all others send os=1 instead.
        if (MyEnvironment.isNps()) {
            bodyBuilder.add("newpec", "true")
        } else {
            bodyBuilder.add("os", "1")
        }
        val body = bodyBuilder.build()
        val request = Request.Builder()
            .url("https://api.geoservice.example/get_spots/check_update")
            .post(body)
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 通信失敗時
                addDebugMessage("checkSpotUpdate end false")
                listener(false)
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.body != null) {
                    // 返り値からBodyを取り出してから文字列に変換
                    val jsonstring = response.body?.string()

                    // A body that is not valid JSON becomes an empty object, has no "status", and
                    // so ends in listener(false).
                    val json = try { JSONObject(jsonstring) } catch (e: JSONException) { JSONObject() }
                    if (json.has("status")) {
                        if (json.getString("status") == "20") {
                            // Spotデータ取得開始
                            updateSpotData(listener)
                        }
                        else {
                            addDebugMessage("checkSpotUpdate end true")
                            listener(true)
                        }
                    } else {
                        addDebugMessage("checkSpotUpdate end false2")
                        listener(false)
                    }
                    Log.d(SplashActivity::class.simpleName, "${jsonstring ?: ""}")
                }
            }
        })
    }

    // Downloads the full spot table and replaces the local one. It shows the progress panel at 0%,
    // hides it afterwards and then calls listener(true).
    fun updateSpotData(listener: (Boolean) -> Unit) {
        progressMessage("", 0)
        val okHttpClient = OkHttpClient()
        val bodyBuilder = FormBody.Builder()
        bodyBuilder.add("version", PreferenceHelper.spotVersion)
        // Unlike checkSpotUpdate, this request sends no "os" field when isNps is false.
        if (MyEnvironment.isNps()) {
            bodyBuilder.add("newpec", "true")
        }
        val body = bodyBuilder.build()
        val request = Request.Builder()
            .url("https://api.geoservice.example/get_spots/get_update")
            .post(body)
            .build()
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 通信失敗時
                hideProgress()
                listener(false)
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.body != null) {
                    // 返り値からBodyを取り出してから文字列に変換
                    val jsonstring = response.body?.string()

                    val json = try { JSONObject(jsonstring) } catch (e: JSONException) { JSONObject() }
                    if (json.has("result")) {
                        val result = json.getJSONObject("result")
                        try {
                            // The delete, the inserts and the version update share one
                            // transaction. If anything in the block throws, Room rolls the tables
                            // back, so the old spots are kept.
                            MyDatabase.subDb.runInTransaction {
                                if (result.has("spot_table")) {
                                    val spotTable = result.getJSONArray("spot_table")
                                    val spotList = ArrayList<Spot>()
                                    // The whole table is cleared first, so the response is treated
                                    // as a complete set and not as a diff.
                                    MyDatabase.subDb.spotDao().deleteAll()
                                    for (i in 0 until spotTable.length()) {
                                        val spot = spotTable.getJSONObject(i)
                                        // org.json's getString returns the text "null" for a JSON
                                        // null, so both that text and a real null are stored as
                                        // Kotlin null below.
                                        val iconName = spot.getString("icon_name")
                                        val fileName = spot.getString("file_name")
                                        spotList.add(
                                            Spot(
                                                spot.getInt("_id"),
                                                spot.getString("point_name"),
                                                spot.getDouble("lat"),
                                                spot.getDouble("lon"),
                                                spot.getInt("genre_id"),
                                                if (iconName == null || iconName == "null") null else iconName, // iconname
                                                if (fileName == null || fileName == "null") null else fileName  // filename
                                            )
                                        )

                                        // Inserts in batches of 1000 and updates progress at each
                                        // flush. With 2500 spots it flushes at i=999 (39%) and
                                        // i=1999 (79%), and the last 500 are inserted after the
                                        // loop.
                                        if (spotList.size >= 1000) {
                                            progressMessage("", (i.toFloat() / spotTable.length() * 100).toInt())
                                            MyDatabase.subDb.spotDao().insertAll(spotList)
                                            spotList.clear()
                                        }
                                    }

                                    if (spotList.isNotEmpty()) {
                                        MyDatabase.subDb.spotDao().insertAll(spotList)
                                    }
                                }
                                // The new version is saved only after every insert succeeded. A
                                // missing "version" throws, which rolls back the spot changes made
                                // above.
                                val spotVersion = result.getString("version")
                                PreferenceHelper.spotVersion = spotVersion
                            }
                        }
                        catch(err: Exception) {
                            // The error is only printed, and startup continues with listener(true)
                            // below.
                            err.printStackTrace()
                        }
                    }
                    Log.d(SplashActivity::class.simpleName, "${jsonstring ?: ""}")
                    hideProgress()
                    listener(true)
                }
            }
        })
    }

    // Posted to the main thread because it is called from OkHttp callback threads.
    fun hideProgress() {
        _handler.post {
            binding.progressLayout.root.visibility = View.GONE
        }
    }

    // Makes the progress panel visible if it is hidden, then sets the text and a progress value on
    // a 0–100 scale, as updateSpotData computes it. All of this is posted to the main thread.
    fun progressMessage(msg: String, progress: Int) {
        _handler.post {
            var view = binding.progressLayout.root
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
            binding.progressLayout.progressMessageTextView.text = msg
            binding.progressLayout.progressBar.progress = progress
        }
    }

    // On first use it shows a policy dialog whose only button is Agree, and it cannot be
    // cancelled, so startup waits for agreement. The agreement is saved, so on later launches the
    // listener is called at once.
    private fun checkLicensePermission(listener: () -> Unit = LicensePermissionNoOp) {
        addDebugMessage("checkLicensePermission start")
        if (!PreferenceHelper.policyAgreed) {
            // Moved to a Main coroutine because the caller, the media scan callback, may not be on
            // the UI thread.
            CoroutineScope(Dispatchers.Main).launch {
                val dialogBuilder = AlertDialog.Builder(this@SplashActivity)
                val dialogLayout = FragmentLicenseDialogBinding.inflate(layoutInflater)
                dialogBuilder.setView(dialogLayout.root)
                dialogBuilder
                    .setPositiveButton(R.string.agree) { dialog, which ->
                        PreferenceHelper.policyAgreed = true
                        addDebugMessage("checkLicensePermission end true")
                        listener()
                    }.setCancelable(false)

                val dialog = dialogBuilder.create()
                // Toggles the policy text's visibility and switches the arrow between ▲ and ▼ to
                // match.
                dialogLayout.privacyPolicyExpandButton.setOnClickListener {
                    if (dialogLayout.webView.visibility == View.GONE) {
                        dialogLayout.webView.visibility = View.VISIBLE
                        dialogLayout.privacyPolicyExpandButton.text = "▲"
                    } else {
                        dialogLayout.webView.visibility = View.GONE
                        dialogLayout.privacyPolicyExpandButton.text = "▼"
                    }
                }
                // Loads the online policy when a network is available; otherwise it uses the copy
                // bundled in the app's assets.
                val url = if (Util.isInternetAvailable(this@SplashActivity)) {
                    "https://docs.geoservice.example/kaichouzuv/privacy"
                } else {
                    "file:///android_asset/html/privacy.html"
                }
                dialogLayout.webView.loadUrl(url)
                // mailto links in the policy open a mail app; other links stay inside the WebView.
                dialogLayout.webView.webViewClient = MailtoWebViewClient(this@SplashActivity)
                addDebugMessage("checkLicensePermission dialog show")
                dialog.show()
            }
        } else {
            addDebugMessage("checkLicensePermission end")
            listener()
        }
    }

    // Asks whether to rebuild the photo EXIF cache, but only when read permission was granted and
    // the stored launch code differs from the value launchActivity writes. Every path, including
    // skipping, cancelling and a thrown error, reaches the listener.
    fun reloadExifCache(listener: () -> Unit = ReloadExifCacheCallback) {
        addDebugMessage("reloadExifCache start")
        // The same API 33 permission split as onCreate. Without the permission there is nothing to
        // read, so the step ends at once.
        if (Build.VERSION.SDK_INT > 32) {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                addDebugMessage("reloadExifCache end 1")
                listener()
                return
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                addDebugMessage("reloadExifCache end 2")
                listener()
                return
            }
        }

        // Runs on the main thread because it may show a dialog.
        CoroutineScope(Dispatchers.Main).launch {
            val lastLaunchVersionCode = PreferenceHelper.lastLaunchVersionCode
            // NOTE: 前回起動時のバージョンコードが78でなければexifキャッシュ再読み込みを確認する
            if (lastLaunchVersionCode == null || lastLaunchVersionCode != 78) {
                AlertDialog.Builder(this@SplashActivity)
                    .setMessage(R.string.first_reload_exif_cache_dialog_message)
                    .setPositiveButton(R.string.ok) { _, which ->
                        try {
                            ContentUtil.reloadExifCache(this@SplashActivity,
                                ReloadExifCacheFinishListener(this@SplashActivity, listener),
                                ReloadExifCacheProgressListener(this@SplashActivity))
                        } catch(t: Throwable) {
                            t.printStackTrace()
                            addDebugMessage("reloadExifCache end 3")
                            listener()
                        }
                    }
                    .setNegativeButton(R.string.cancel) { _, which ->
                        addDebugMessage("reloadExifCache end 4")
                        listener()
                    }
                    .setCancelable(false)
                    .show()
            } else {
                addDebugMessage("reloadExifCache end 5")
                listener()
            }
        }
    }

    // Asks the media scanner to scan the external storage root and calls the listener from the
    // scan-completion callback. With one path given, that callback is expected once, and it does
    // not necessarily run on the main thread.
    private fun scanMediaFiles(listener: () -> Unit = ScanMediaFilesCallback) {
        addDebugMessage("scanMediaFiles start")
        MediaScannerConnection.scanFile(
            this,
            arrayOf(Environment.getExternalStorageDirectory().toString()),
            null,
            OnScanCompletedListener { path, uri ->
                addDebugMessage("scanMediaFiles end")
                listener()
            }
        )
    }

    // Cancelling the GPX import resumes normal startup.
    override fun cancelGpxImport() {
        launchProcess()
    }

    // After a GPX import, startup runs the same steps as any other launch.
    override fun gpxImported() {
        launchProcess()
    }
}
