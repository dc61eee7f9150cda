/*
 * Drives a time selector for four map layers and reports the chosen time to the hosting activity
 * when it implements LayerTimeControlFragmentListener. setMode picks the layer: tidal mode maps a
 * 72-step seek bar onto hours around a base day, while the other modes fetch a JSON array of
 * unix-second timestamps and treat the seek position as an index into it. The selected time is
 * always derived in currentProgressCalendar from the shared state (_mode, _baseTimeMs, _times,
 * _lastProgress), and both notifyCurrentTime and updateText read it there. setMode touches
 * binding, so it must be called only after onCreateView. Network results are posted back to the
 * main thread and dropped if the mode changed meanwhile.
 */
package jp.dordetia.nps.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.databinding.FragmentLayerTimeControlBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException

/**
 * Previous/next buttons, dragging and the tidal date picker all funnel into the shared state, then
 * call notifyCurrentTime and updateText in turn.
 */
class LayerTimeControlFragment : Fragment() {

    companion object {
        /**
         * Sentinel meaning no position is selected; it is never a valid index into _times.
         */
        private const val EMPTY_PROGRESS = -1
        /**
         * Sentinel for a tidal base time not set yet; setMode in tidal mode and the date picker
         * replace it.
         */
        private const val EMPTY_BASE_TIME = -1L
        /**
         * Hour-precision pattern used only for the string passed to onChangeTidalTime; minutes of
         * the base time are dropped there.
         */
        private val DATE_TIME_STRING_FORMAT = SimpleDateFormat("yyyyMMddHH")
    }

    private lateinit var binding: FragmentLayerTimeControlBinding

    /**
     * Starts as TIDAL, but the tidal state is only filled once setMode runs.
     */
    private var _mode = Mode.TIDAL
    /**
     * Epoch milliseconds of the tidal base day; its time of day carries through the date picker
     * and only its hour is overridden by the seek position.
     */
    private var _baseTimeMs = EMPTY_BASE_TIME
    /**
     * Timestamps of the active non-tidal mode, rebuilt on each successful fetch; only touched on
     * the main thread.
     */
    private val _times = mutableListOf<Date>()
    /**
     * Main-thread handler used to defer seek changes and to move OkHttp callbacks onto the UI
     * thread.
     */
    private val _handler = Handler(Looper.getMainLooper())
    private val _lock = ReentrantLock()
    /**
     * Last seek position per mode; every mode is preset so the `!!` lookups below never see a
     * missing key.
     */
    private val _lastProgress = mutableMapOf<Mode, Int>(
        Mode.TIDAL to EMPTY_PROGRESS,
        Mode.WIND_SPEED to EMPTY_PROGRESS,
        Mode.WAVE_HEIGHT to EMPTY_PROGRESS,
        Mode.SEA_SURFACE_TEMPERATURE to EMPTY_PROGRESS
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentLayerTimeControlBinding.inflate(inflater, container, false)
        val view = binding.root
        view.setOnTouchListener { _, _ -> true } // タッチイベントを吸収
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.beforeLayout.setOnClickListener {
            val newProgress = binding.seekBar.progress - 1
            // Setting the progress from code reports fromUser as false, so the listener below
            // skips it and updateProgress is called here instead.
            if (newProgress >= binding.seekBar.min) {
                binding.seekBar.progress = binding.seekBar.progress - 1
                updateProgress()
            }
        }
        binding.nextLayout.setOnClickListener {
            val newProgress = binding.seekBar.progress + 1
            if (newProgress <= binding.seekBar.max) {
                binding.seekBar.progress = binding.seekBar.progress + 1
                updateProgress()
            }
        }
        // The date picker is offered only in tidal mode; other modes ignore the tap.
        binding.dateTimeLayout.setOnClickListener {
            if (_mode == Mode.TIDAL) {
                val cal = Calendar.getInstance()
                cal.clear(Calendar.MINUTE)
                cal.clear(Calendar.SECOND)
                cal.clear(Calendar.MILLISECOND)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                val todayTimeMs =
                    cal.time.time // 今日の0:00.000のタイムスタンプ
                // cal still holds today at midnight, so this becomes April 10 of the current year
                // at 00:00, the cut-over between the two ranges.
                cal.set(Calendar.MONTH, Calendar.APRIL)
                cal.set(Calendar.DATE, 10)
                val tideGoogleUpdateDateTime = cal.time.time
                val thisYear = cal.get(Calendar.YEAR)
                // If today is after April 10 of year Y, the range is January 1 of Y-1 to December
                // 31 of Y+1; on or before it, January 1 of Y-2 to December 31 of Y.
                if (todayTimeMs > tideGoogleUpdateDateTime) { // 今日が4/10を過ぎている場合
                    cal.set(Calendar.YEAR, thisYear - 1) // 前年
                    cal.set(Calendar.MONTH, Calendar.JANUARY) // 開始計測: 1/1
                    cal.set(Calendar.DATE, 1)
                    val tideRangeMinDate = cal.time
                    cal.set(Calendar.YEAR, thisYear + 1) // 来年
                    cal.set(Calendar.MONTH, Calendar.DECEMBER) // 終了計測: 12/31
                    cal.set(Calendar.DATE, 31)
                    val tideRangeMaxDate = cal.time
                    showDatePickerForTide(tideRangeMinDate, tideRangeMaxDate)
                } else {
                    cal.set(Calendar.YEAR, thisYear - 2) // 前々年
                    cal.set(Calendar.MONTH, Calendar.JANUARY) // 開始計測: 1/1
                    cal.set(Calendar.DATE, 1)
                    val tideRangeMinDate = cal.time
                    cal.set(Calendar.YEAR, thisYear) // 今年
                    cal.set(Calendar.MONTH, Calendar.DECEMBER) // 終了計測: 12/31
                    cal.set(Calendar.DATE, 31)
                    val tideRangeMaxDate = cal.time
                    showDatePickerForTide(tideRangeMinDate, tideRangeMaxDate)
                }
            }
        }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Posting runs the update after the listener returns, using the progress value
                    // the callback reported.
                    _handler.post {
                        updateProgress(progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
    }

    /**
     * Opens a date picker on the current base day, clamped into [minDate, maxDate]; an unset base
     * time of -1 ms lies before any such minDate and so opens at minDate.
     */
    fun showDatePickerForTide(minDate: Date? = null, maxDate: Date? = null) {
        val currentDate = Date(_baseTimeMs)
        val calendar = Calendar.getInstance()
        if (minDate != null && currentDate < minDate) {
            calendar.time = minDate
        } else {
            if (maxDate != null && currentDate > maxDate) {
                calendar.time = maxDate
            } else {
                calendar.time = currentDate
            }
        }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(
            activity!!,
            { view, yearNew, monthOfYearNew, dayOfMonthNew ->
                calendar.time = currentDate
                // Resetting to currentDate first keeps the base time of day, so only year, month
                // and day change.
                calendar.set(yearNew, monthOfYearNew, dayOfMonthNew)
                // Position 36 gives hour 36 % 24 = 12 and day offset 36 / 24 - 1 = 0, i.e. noon on
                // the chosen date.
                binding.seekBar.progress = 36
                _baseTimeMs = calendar.time.time
                if (activity is LayerTimeControlFragmentListener) {
                    currentProgressCalendar()?.let {
                        (activity as LayerTimeControlFragmentListener).onChangeTidalTime(
                            DATE_TIME_STRING_FORMAT.format(it.time)
                        )
                    }
                }
                notifyCurrentTime()
                updateText()
            }, year, month, day
        )
        if (minDate != null) {
            dialog.datePicker.minDate = minDate.time
        }
        if (maxDate != null) {
            dialog.datePicker.maxDate = maxDate.time
        }
        dialog.show()
    }

    /**
     * The default argument reads the seek bar at call time; the drag listener passes its own value
     * instead.
     */
    private fun updateProgress(progress: Int = binding.seekBar.progress) {
        _lastProgress[_mode] = progress
        notifyCurrentTime()
        updateText()
    }

    fun notifyCurrentTime() {
        // Nothing is sent when no time can be derived, or when the activity does not implement the
        // listener.
        val cal = currentProgressCalendar() ?: return
        when (_mode) {
            // Tidal listeners get a local yyyyMMddHH string; the other three modes get epoch
            // seconds.
            Mode.TIDAL -> {
                if (activity is LayerTimeControlFragmentListener) {
                    (activity as LayerTimeControlFragmentListener).onChangeTidalTime(
                        DATE_TIME_STRING_FORMAT.format(cal.time)
                    )
                }
            }
            Mode.WIND_SPEED -> {
                if (activity is LayerTimeControlFragmentListener) {
                    (activity as LayerTimeControlFragmentListener).onChangeWindSpeedTime(cal.time.time / 1000)
                }
            }
            Mode.WAVE_HEIGHT -> {
                if (activity is LayerTimeControlFragmentListener) {
                    (activity as LayerTimeControlFragmentListener).onChangeWaveHeightTime(cal.time.time / 1000)
                }
            }
            Mode.SEA_SURFACE_TEMPERATURE -> {
                if (activity is LayerTimeControlFragmentListener) {
                    (activity as LayerTimeControlFragmentListener).onChangeSeaSurfaceTemperatureTime(
                        cal.time.time / 1000
                    )
                }
            }
        }
    }

    private fun currentProgressCalendar(): Calendar? {
        val cal = Calendar.getInstance()
        // Tidal mode reads the seek bar directly rather than _lastProgress.
        if (_mode == Mode.TIDAL) {
            if (_baseTimeMs == EMPTY_BASE_TIME) {
                return null
            }
            val hour = binding.seekBar.progress % 24
            cal.time = Date(_baseTimeMs)
            cal.set(Calendar.HOUR_OF_DAY, hour)
            // Positions 0–23 fall on the day before the base day, 24–47 on it and 48–71 on the day
            // after; e.g. 0 gives the previous day at 00, 71 the next day at 23.
            cal.add(Calendar.DATE, (binding.seekBar.progress / 24) - 1)
        } else {
            if (_times.isEmpty() || _lastProgress[_mode] == EMPTY_PROGRESS) {
                return null
            } else {
                // The stored position is an index into _times, set from the fetched list or the
                // seek bar whose max is size - 1.
                cal.time = _times[_lastProgress[_mode]!!]
            }
        }
        return cal
    }

    private fun updateText() {
        val cal = currentProgressCalendar()
        // With no derivable time both labels are blanked rather than left stale.
        if (cal == null) {
            binding.hourTextView.text = ""
            binding.dateTextView.text = ""
            return
        }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        binding.hourTextView.text = String.format("%02d時", hour)
        binding.dateTextView.text = SimpleDateFormat("yyyy/MM/dd").format(cal.time)

        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        Log.d(LayerTimeControlFragment::class.java.simpleName, "current time: ${format.format(cal.time)}")
    }

    /**
     * Switches layer and rebuilds the seek range; the bar stays hidden in non-tidal modes until a
     * non-empty list arrives.
     */
    fun setMode(mode: Mode) {
        this._mode = mode

        binding.seekBar.visibility = View.INVISIBLE
        if (_mode == Mode.TIDAL) {
            binding.seekBar.min = 0
            // Three days of hourly steps: positions 0 to 71.
            binding.seekBar.max = (24 * 3) - 1 // 3日分
            val cal = Calendar.getInstance()
            // Any minutes past the hour round up to the next hour, e.g. 14:25 gives hour 15 and
            // position 24 + 15 = 39; at 23:25 the base day moves to tomorrow and the position is
            // 24.
            if (cal.get(Calendar.MINUTE) != 0) {
                cal.add(Calendar.HOUR_OF_DAY, 1)
            }
            val todayProgress = 24 + cal.get(Calendar.HOUR_OF_DAY)
            binding.seekBar.progress = todayProgress
            _lastProgress[_mode] = todayProgress
            // The base keeps the current minutes, which the seek arithmetic never clears.
            _baseTimeMs = cal.time.time
            binding.seekBar.visibility = View.VISIBLE
            notifyCurrentTime()
            updateText()
        } else {
            // Each non-tidal mode has its own timestamp list; the null branch only covers TIDAL,
            // which returned above.
            val requestUrl = when (_mode) {
                Mode.WIND_SPEED -> "https://weather.example/weather-tile/wd/unixtimelist.json"
                Mode.WAVE_HEIGHT -> "https://weather.example/weather-tile/wa/unixtimelist.json"
                Mode.SEA_SURFACE_TEMPERATURE -> "https://weather.example/weather-tile/seate/unixtimelist.json"
                else -> null
            } ?: return

            val client = OkHttpClient()
            val request = Request.Builder().url(requestUrl).build()
            client.newCall(request).enqueue(object : Callback {
                // On failure the list and stored position are cleared if this mode is still active.
                override fun onFailure(call: Call, e: IOException) {
                    // The failure handler posts itself, so it may be called from the worker
                    // thread, as onResponse does.
                    _handler.post {
                        // Compares the mode captured at request time with the current one so a
                        // late failure does not clear another mode's data.
                        if (_mode == mode) {
                            _times.clear()
                            _lastProgress[_mode] = EMPTY_PROGRESS
                            updateText()
                        }
                    }
                }

                // This runs on an OkHttp worker thread, so list and view updates are posted to the
                // main-thread handler.
                override fun onResponse(call: Call, response: Response) {
                    // Non-2xx responses are closed and routed through the same failure path.
                    if (!response.isSuccessful) {
                        response.close()
                        onFailure(call, IOException("HTTP ${response.code}"))
                        return
                    }
                    response.body?.let { responseBody ->
                        val json = responseBody.string()
                        // Malformed JSON is treated as a failed request.
                        val array = try {
                            JSONArray(json)
                        } catch (e: JSONException) {
                            onFailure(call, IOException(e))
                            return
                        }
                        _handler.post {
                            // A response for a mode the user has already left is discarded.
                            if (_mode != mode) return@post
                            // The list and position are reset before the entries are read.
                            _times.clear()
                            _lastProgress[_mode] = EMPTY_PROGRESS
                            for (i in 0 until array.length()) {
                                // Entries are unix seconds; Date needs milliseconds.
                                _times.add(Date(array.getLong(i) * 1000))
                            }
                            // On an empty list the bar stays hidden, the position stays
                            // EMPTY_PROGRESS, and the calls below blank the labels and send
                            // nothing.
                            if (_times.isNotEmpty()) {
                                binding.seekBar.visibility = View.VISIBLE
                                binding.seekBar.min = 0
                                binding.seekBar.max = _times.size - 1
                                val cal = Calendar.getInstance()
                                // Position 0 is the fallback whenever the mode-specific match
                                // below finds nothing.
                                _lastProgress[_mode] = 0
                                when (_mode) {
                                    Mode.WIND_SPEED -> {
                                        // 分秒は0クリア
                                        cal.clear(Calendar.MINUTE)
                                        cal.clear(Calendar.SECOND)
                                        cal.clear(Calendar.MILLISECOND)
                                        // Needs an entry exactly at the start of the current local
                                        // hour, e.g. at 14:37 it looks for 14:00:00.000.
                                        val progress = _times.indexOf(cal.time)
                                        if (progress != -1) {
                                            _lastProgress[_mode] = progress
                                        }
                                    }
                                    Mode.WAVE_HEIGHT -> {
                                        // For a list in ascending order this picks the latest
                                        // entry not after now; if all entries are in the future it
                                        // stays at 0.
                                        val progress = _times.indexOfLast { it <= cal.time }
                                        if (progress != -1) {
                                            _lastProgress[_mode] = progress
                                        }
                                    }
                                    Mode.SEA_SURFACE_TEMPERATURE -> {
                                        // 時刻は0クリア
                                        cal.clear(Calendar.MINUTE)
                                        cal.clear(Calendar.SECOND)
                                        cal.clear(Calendar.MILLISECOND)
                                        cal.set(Calendar.HOUR_OF_DAY, 0)
                                        // Entries are compared by local date only, so entries at
                                        // 06:00 and 18:00 today both match and indexOf picks the
                                        // first of them.
                                        val times = mutableListOf<Date>()
                                        _times.forEach {
                                            val tmp = Calendar.getInstance()
                                            tmp.time = it
                                            // 時刻は0クリア
                                            tmp.clear(Calendar.MINUTE)
                                            tmp.clear(Calendar.SECOND)
                                            tmp.clear(Calendar.MILLISECOND)
                                            tmp.set(Calendar.HOUR_OF_DAY, 0)
                                            times.add(tmp.time)
                                        }
                                        val progress = times.indexOf(cal.time)
                                        if (progress != -1) {
                                            _lastProgress[_mode] = progress
                                        }
                                    }
                                    else -> { // ここには来ない

                                    }
                                }
                                // Aligns the bar with the chosen index; being set from code, it
                                // does not trigger updateProgress.
                                binding.seekBar.progress = _lastProgress[_mode]!!
                            }
                            updateText()
                            notifyCurrentTime()
                            // Logs the raw fetched array.
                            Log.d(LayerTimeControlFragment::class.java.simpleName, json)
                        }
                    }
                }
            })

        }
    }

    /**
     * TIDAL uses the fixed hourly range; the other three use fetched timestamp lists.
     */
    enum class Mode(val value: Int) {
        TIDAL(0),

        WIND_SPEED(1),

        WAVE_HEIGHT(2),

        SEA_SURFACE_TEMPERATURE(3)
    }

    /**
     * Implemented by the hosting activity to receive each newly selected time; the fragment checks
     * for it before every call.
     */
    interface LayerTimeControlFragmentListener {
        fun onChangeTidalTime(dateTimeString: String)

        /**
         * The three non-tidal callbacks receive epoch seconds taken from the selected Date.
         */
        fun onChangeWindSpeedTime(dateTime: Long)
        fun onChangeWaveHeightTime(dateTime: Long)
        fun onChangeSeaSurfaceTemperatureTime(dateTime: Long)
    }
}
