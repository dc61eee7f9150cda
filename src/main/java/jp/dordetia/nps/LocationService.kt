package jp.dordetia.nps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.dto.LocationServiceStatus
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.Util
import java.util.Date

/**
 * Foreground service that records a voyage: while recording, each GPS fix from the
 * LocationManager becomes a RecordPoint of the record being recorded, and the record's end time and
 * distance follow. Every request is answered with the NOTIFY_CURRENT_STATUS_ACTION broadcast.
 * Requests, fixes and database work all run in order on one worker thread (_handler).
 */
class LocationService : Service(), LocationListener {

    companion object {
        val NOTIFY_CURRENT_STATUS_ACTION = Util.broadcastActionStr("location_service_current_status_action")
        const val REQUEST_CODE = "request_code"
        const val START_REQUEST = 0
        const val CURRENT_STATUS_REQUEST = 1
        const val STOP_REQUEST = 2
        const val UNKNOWN_REQUEST = -1
        const val CONTINUATION_RECORD_ID_KEY = "continuation_record_id"
        const val LINE_SETTING_QUOTE_RECORD_KEY = "line_setting_quote_record"
        const val CURRENT_STATUS_KEY = "location_service_current_status"
        /**
         * With PreferenceHelper.voyageRecordAccuracy on, fixes less accurate than this (metres) are
         * not recorded.
         */
        const val ACCURACY_LIMIT_METER = 50f
        private const val NOTIFICATION_ID = 2

        /**
         * True while the service exists.
         */
        var mConnected: Boolean = false
    }

    private lateinit var _thread: HandlerThread
    private lateinit var _handler: Handler
    private var _notification: Notification? = null

    /**
     * The record being recorded, null when not recording. Read and written on _thread only.
     */
    private var _recordId: Int? = null
    private var _lastPoint: LatLng? = null

    override fun onCreate() {
        super.onCreate()
        _thread = HandlerThread(LocationService::class.java.simpleName).apply { start() }
        _handler = Handler(_thread.looper)
        mConnected = true
    }

    /**
     * A null intent or an unknown request code does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestCode = intent?.getIntExtra(REQUEST_CODE, UNKNOWN_REQUEST) ?: UNKNOWN_REQUEST
        when (requestCode) {
            START_REQUEST -> {
                // Started through startForegroundService, so the notification goes up at once.
                startForeground()
                val continuationRecordId =
                    if (intent!!.hasExtra(CONTINUATION_RECORD_ID_KEY)) intent.getIntExtra(CONTINUATION_RECORD_ID_KEY, 0) else null
                val lineSettingQuoteRecord = intent.getParcelableExtra<Record>(LINE_SETTING_QUOTE_RECORD_KEY)
                _handler.post { startRecording(continuationRecordId, lineSettingQuoteRecord) }
            }
            CURRENT_STATUS_REQUEST -> _handler.post {
                sendStatus(false)
                // A service started only to answer goes away again.
                if (_recordId == null) stopSelf(startId)
            }
            STOP_REQUEST -> _handler.post { stopRecording() }
        }
        return START_STICKY
    }

    /**
     * Creates the record, or continues the one of continuationRecordId, and starts taking fixes.
     * The quoted record's line settings are copied onto it. A start while recording only answers
     * the status.
     */
    private fun startRecording(continuationRecordId: Int?, lineSettingQuoteRecord: Record?) {
        if (_recordId != null) {
            sendStatus(false)
            return
        }
        val recordDao = MyDatabase.db.recordDao()
        var record = continuationRecordId?.let { recordDao.findById(it) }
        if (record == null) {
            val newRecord = Record()
            newRecord.name = newRecord.startAtText(this)
            lineSettingQuoteRecord?.let { copyLineSetting(it, newRecord) }
            record = newRecord.copy(id = recordDao.insert(newRecord).toInt())
        } else if (lineSettingQuoteRecord != null) {
            copyLineSetting(lineSettingQuoteRecord, record)
            recordDao.update(record)
        }
        val recordId = record.id!!
        _recordId = recordId
        PreferenceHelper.recordingId = recordId
        // A continued record's distance goes on from its last point.
        _lastPoint = MyDatabase.db.recordPointDao().findLast(recordId)?.point
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            PreferenceHelper.voyageRecordInterval * 1000L,
            0f,
            this,
            _thread.looper
        )
        Log.d(LocationService::class.simpleName, "start recording: $recordId")
        sendStatus(false)
    }

    private fun copyLineSetting(from: Record, to: Record) {
        to.color = from.color
        to.unknownColor = from.unknownColor
        to.colorAlpha = from.colorAlpha
        to.lineWidth = from.lineWidth
        to.lineType = from.lineType
    }

    override fun onLocationChanged(location: Location) {
        val recordId = _recordId ?: return
        if (PreferenceHelper.voyageRecordAccuracy && (!location.hasAccuracy() || location.accuracy > ACCURACY_LIMIT_METER)) {
            return
        }
        val point = LatLng(location.latitude, location.longitude)
        MyDatabase.db.recordPointDao().insert(
            RecordPoint(
                recordId = recordId,
                point = point,
                speed = location.speed,
                accuracy = location.accuracy,
                createdAt = Date(location.time)
            )
        )
        val recordDao = MyDatabase.db.recordDao()
        _lastPoint?.let {
            recordDao.sumDistance(recordId, MapLocation.distanceBetween(it, point).distance)
        }
        _lastPoint = point
        recordDao.updateEndDate(recordId, location.time)
        sendStatus(true)
    }

    private fun stopRecording() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        Log.d(LocationService::class.simpleName, "stop recording: $_recordId")
        _recordId = null
        _lastPoint = null
        PreferenceHelper.recordingId = null
        sendStatus(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun sendStatus(locationUpdated: Boolean) {
        val status = LocationServiceStatus(locationUpdated, _recordId != null, _recordId)
        sendBroadcast(Intent(NOTIFY_CURRENT_STATUS_ACTION).apply {
            putExtra(CURRENT_STATUS_KEY, status)
        })
    }

    private fun startForeground() {
        if (_notification == null) {
            val title = getString(R.string.app_name)
            // Opens the app as its launcher icon does, which brings a running app to the front.
            val contentIntent = PendingIntent.getActivity(
                this,
                0,
                packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE
            )
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel("default", title, NotificationManager.IMPORTANCE_DEFAULT)
            channel.setSound(null, null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
            _notification = Notification.Builder(this, "default")
                .setContentTitle(title)
                .setContentText(getString(R.string.record_title))
                .setSmallIcon(R.drawable.sbar_icon_black)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .build()
        }
        startForeground(NOTIFICATION_ID, _notification)
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        _thread.quitSafely()
        mConnected = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
