/*
 * Shows and edits one route plan passed in through the fragment arguments: its line style,
 * departure and arrival times, visibility, name and memo, plus a computed distance and assumed
 * travel time. All edits go into the single `_plan` object: the date pickers and the line dialog
 * write into it directly, and text fields and the switch are copied in by `save()`. `save()`
 * compares the screen and the times against values captured at start and writes to the database
 * only if something differs. It runs on home, share, back key and before switching to route
 * editing, while line style changes are written at once. Every handler dereferences `_plan` with
 * `!!`, so `onActivityCreated` must have run first.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.extentions.parseColor
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.view.LineView
import jp.dordetia.nps.viewmodel.PlanDetailViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Acts as the key listener for the root view and both text fields, and as the receiver of results
 * from the line selection dialog.
 */
class PlanDetailFragment : Fragment(), View.OnKeyListener, LineSelectDialogFragment.OnLineChangeListener {
    /**
     * Reached only when the hosting activity implements it; each call site checks this with `is`,
     * so with another activity these actions do nothing.
     */
    interface PlanDetailFragmentListener {
        fun editPlanLine(plan: Plan) //編集再開
        fun planDeleted()
    }

    companion object {
        const val BUNDLE_KEY_PLAN = "BUNDLE_KEY_PLAN"
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"
        const val BUNDLE_KEY_NAVIGATIONING_PLAN_ID = "BUNDLE_KEY_NAVIGATIONING_PLAN_ID"
        /**
         * The default of -1 means no plan is being navigated; the edit button compares this value
         * against the plan id.
         */
        fun newInstance(
            plan: Plan,
            currentLatLng: LatLng,
            navigationingPlanId: Int = -1,
        ) : PlanDetailFragment {
            val fragment = PlanDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_PLAN, plan)
            bundle.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
            bundle.putInt(BUNDLE_KEY_NAVIGATIONING_PLAN_ID, navigationingPlanId)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var _viewModel: PlanDetailViewModel? = null
    private var _plan: Plan? = null
    /**
     * Snapshot of the times at start: the pickers overwrite `_plan` directly, so `save()` needs
     * these to detect a time change.
     */
    private var _firstDepartureAt: Date? = null
    private var _firstArrivalAt: Date? = null
    private var _currentLatLng: LatLng? = null
    /**
     * -1 means no navigation is running; any other value is the id of the plan being navigated.
     */
    private var _navigationingPlanId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Making the root focusable in touch mode and requesting focus lets it receive key events,
        // so the back key reaches `onKey`.
        val view = inflater.inflate(R.layout.fragment_plan_detail, container, false)
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //タイトルの設定
        activity?.setTitle(R.string.plan_detail_title)

        // Every later access uses `_plan!!`, so a missing plan argument fails at the first use.
        _plan = arguments?.getParcelable(BUNDLE_KEY_PLAN)
        _firstDepartureAt = _plan?.departureAt
        _firstArrivalAt = _plan?.arrivalAt
        _currentLatLng = arguments?.getParcelable(BUNDLE_KEY_LATLNG)
        // `Bundle.getInt` returns 0 for a missing key, so the -1 fallback applies only when there
        // are no arguments at all.
        _navigationingPlanId = arguments?.getInt(BUNDLE_KEY_NAVIGATIONING_PLAN_ID) ?: -1

        _viewModel = ViewModelProviders.of(this).get(PlanDetailViewModel::class.java)

        //線の上で操作するとダイアログが開く
        requireView().findViewById<FrameLayout>(R.id.lineLayout).setOnClickListener {
            // Opens with the plan's current style; this class implements the dialog's listener,
            // and the result is handled in `onLineChange`.
            LineSelectDialogFragment.newInstance(
                _plan!!.lineType,
                _plan!!.color,
                _plan!!.colorAlpha,
                _plan!!.unknownColor?.parseColor(),
                _plan!!.lineWidth,
            ).show(childFragmentManager, LineSelectDialogFragment::class.simpleName)
        }

        //ダイアログで行くダイアログを表示し、正常終了設定値を更新。キャンセルでキャンセル
        val format = SimpleDateFormat(getString(R.string.datetime_at_format))
        // Departure is capped by the current arrival and arrival is floored by the current
        // departure, so through these pickers departure never ends up after arrival.
        requireView().findViewById<EditText>(R.id.departureAtEditText).setOnClickListener {
            showDateTimePicker(_plan!!.departureAt, null, _plan!!.arrivalAt) { date ->
                _plan!!.departureAt = date
                requireView().findViewById<EditText>(R.id.departureAtEditText).setText(format.format(_plan!!.departureAt))
            }
        }
        //ダイアログで着ダイアログを表示し、正常終了設定値を更新。キャンセルでキャンセル
        requireView().findViewById<EditText>(R.id.arrivalAtEditText).setOnClickListener {
            showDateTimePicker(_plan!!.arrivalAt, _plan!!.departureAt, null) { date ->
                _plan!!.arrivalAt = date
                requireView().findViewById<EditText>(R.id.arrivalAtEditText).setText(format.format(_plan!!.arrivalAt))
            }
        }

        // When a time is null its field stays empty.
        _plan!!.departureAt?.let {
            requireView().findViewById<EditText>(R.id.departureAtEditText).setText(format.format(_plan!!.departureAt))
        }
        _plan!!.arrivalAt?.let {
            requireView().findViewById<EditText>(R.id.arrivalAtEditText).setText(format.format(_plan!!.arrivalAt))
        }

        requireView().findViewById<LineView>(R.id.lineView).apply {
            lineType = _plan!!.lineType
            color = _plan!!.color
            colorAlpha = _plan!!.colorAlpha
            lineWidth = _plan!!.lineWidth
        }
        requireView().findViewById<Switch>(R.id.toggleSwitch).isChecked = _plan!!.visible
        requireView().findViewById<EditText>(R.id.nameEditText).setText(_plan!!.name, TextView.BufferType.NORMAL)
        // Both the distance text and the assumed time are derived from the same total over all
        // points of the plan.
        val totalDistance = MapLocation.totalDistance(_plan!!.points)
        requireView().findViewById<TextView>(R.id.distanceText).setText(UnitConvertor.distanceString(totalDistance))
        requireView().findViewById<TextView>(R.id.assumptionTimeText).setText(UnitConvertor.assumedTime(totalDistance))
        requireView().findViewById<EditText>(R.id.memoEditText).setText(_plan!!.memo, TextView.BufferType.NORMAL)

        // The text fields get the listener too, because they take focus while typing, so back is
        // still caught and the edits are saved.
        requireView().findViewById<EditText>(R.id.nameEditText).setOnKeyListener(this)
        requireView().findViewById<EditText>(R.id.memoEditText).setOnKeyListener(this)

        //ルート編集へ切り替える
        requireView().findViewById<Button>(R.id.editPlanLineButton).setOnClickListener {
            // Changing the points of the plan under navigation is refused with a dialog; the -1
            // check keeps id -1 from matching when nothing is navigated.
            if(_navigationingPlanId != -1 && _navigationingPlanId == _plan!!.id) {
                AlertDialog.Builder(requireActivity())
                    .setTitle("航海計画の編集不可")
                    .setMessage("現在ナビ中の計画につき、ポイントの変更ができません")
                    .setPositiveButton(R.string.close, null)
                    .show()
            } else {
                // Saves first so that edits from this screen are in `_plan` and the database
                // before the activity switches to route editing.
                if (activity is PlanDetailFragmentListener) {
                    //保存して
                    save()

                    //編集再開
                    (activity as PlanDetailFragmentListener).editPlanLine(_plan!!)
                }
            }
        }
    }

    /**
     * Opens a date dialog and then a time dialog, and passes the result clamped to [min, max] to
     * `callback`. Either bound may be null. The start value is `firstDate`, or the current time
     * when it is null, clamped to the bounds. For example, with `firstDate` at 10:00 and `max` at
     * 9:00 the picker opens at 9:00. If either dialog is cancelled, `callback` is never called.
     */
    fun showDateTimePicker(
        firstDate: Date?,
        min: Date?,
        max: Date?,
        callback: (date: Date) -> Unit,
    ) {
        // This one instance is shared by the dialog callbacks below, which overwrite its fields
        // with the picked values.
        val calendar = Calendar.getInstance()
        if(firstDate != null) {
            if(min != null && firstDate  < min) {
                calendar.time = min
            } else if(max != null && firstDate > max) {
                calendar.time = max
            } else {
                calendar.time = firstDate
            }
        } else {
            if(min != null && calendar.time < min) {
                calendar.time = min
            } else if(max != null && calendar.time > max) {
                calendar.time = max
            }
        }

        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val datePickerDialog = DatePickerDialog(
            requireActivity(),
            { view, pickYear, pickMonth, pickDate ->
                TimePickerDialog(
                    requireActivity(),
                    { view, pickHour, pickMinute ->
                        calendar.set(pickYear, pickMonth, pickDate, pickHour, pickMinute, 0)
                        val pickDateTime = calendar.time
                        //min, maxの補正を行う
                        when {
                            min != null && pickDateTime < min -> {
                                callback(min)
                            }
                            max != null && pickDateTime > max -> {
                                callback(max)
                            }
                            else -> {
                                callback(pickDateTime)
                            }
                        }
                    },
                    hour, minute, true
                ).show()
            },
            year, month, day
        )

        // `minDate` and `maxDate` take epoch milliseconds and restrict which days can be chosen,
        // not the time of day.
        min?.let {
            datePickerDialog.datePicker.minDate = it.time
        }
        max?.let {
            datePickerDialog.datePicker.maxDate = it.time
        }

        datePickerDialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.fragment_plan_detail, menu)

        //アイコンの色を変える
        val drawable =
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_share)!!
        val wrapped = DrawableCompat.wrap(drawable) // Wrap the drawable so that it can be tinted pre Lollipop
        DrawableCompat.setTint(wrapped, requireContext().getColor(R.color.white)) // Tint drawable

        val drawable2 =
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trash_can)!!
        val wrapped2 = DrawableCompat.wrap(drawable2) // Wrap the drawable so that it can be tinted pre Lollipop
        DrawableCompat.setTint(wrapped2, requireContext().getColor(R.color.white)) // Tint drawable

        menu.findItem(R.id.action_share)
                .setIcon(wrapped)
        menu.findItem(R.id.action_delete)
            .setIcon(wrapped2)
    }

    /**
     * Writes the plan only if the name, memo or visibility on screen differ from `_plan`, or if a
     * time differs from its value at start. Line style changes are excluded because `onLineChange`
     * already stores them.
     */
    private fun save() {
        if ((_plan!!.name == requireView().findViewById<EditText>(R.id.nameEditText).text.toString()) &&
            (_plan!!.memo == requireView().findViewById<EditText>(R.id.memoEditText).text.toString()) &&
            (_plan!!.visible == requireView().findViewById<Switch>(R.id.toggleSwitch).isChecked) &&
            (_plan!!.departureAt == _firstDepartureAt) &&
            (_plan!!.arrivalAt == _firstArrivalAt)
        ) {
            //何も変えずにBackの場合は変更なし。保存しない
        } else {
            //保存
            _plan!!.name = requireView().findViewById<EditText>(R.id.nameEditText).text.toString()
            _plan!!.memo = requireView().findViewById<EditText>(R.id.memoEditText).text.toString()
            _plan!!.visible = requireView().findViewById<Switch>(R.id.toggleSwitch).isChecked
            //更新
            runBlocking {
                val job = GlobalScope.launch {
                    MyDatabase.db.planDao().update(_plan!!)
                }
                job.join()
            }

        }
    }

    /**
     * Returns the superclass result, so the item is not reported as consumed here and the activity
     * can still handle it, for example home navigation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                save()
            }
            R.id.action_share -> {
                activity?.let {
                    //現在の編集情報を保存
                    save()

                    // Built after `save()`, so the shared data includes the current edits.
                    val shareIntent = GpxUtil.planShareIntent(requireActivity(), _plan!!)
                    requireActivity().startActivity(shareIntent)
                }
            }
            R.id.action_delete -> {
                // Only the positive button deletes. The delete runs in a background coroutine and
                // the listener is then notified on the main thread.
                AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.dialog_delete_title)
                        .setMessage(R.string.dialog_plan_delete_message)
                        .setPositiveButton(R.string.delete) { dialog, which ->
                            GlobalScope.launch {
                                //削除して
                                MyDatabase.db.planDao().delete(_plan!!)
                                // Checked after the delete; if the fragment is no longer attached,
                                // `activity` is null and no notification is sent.
                                if (activity is PlanDetailFragmentListener) {
                                    //削除を通知する
                                    withContext(Dispatchers.Main) {
                                        (activity as PlanDetailFragmentListener).planDeleted()
                                    }
                                }
                            }
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Fragmentのホーム以外の戻るを検出する
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key release triggers `save()`, so one press saves once; returning true consumes
        // that event, while all other keys are passed on by returning false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            //保存する
            save()

            return true
        }
        return false
    }

    /**
     * Updates `_plan`, the preview line and the database with the style chosen in the line dialog.
     * The color is compared by identity (`===`), the other values by equality.
     */
    override fun onLineChange(
        lineType: LineType,
        color: MyColor,
        alpha: Int,
        lineWidth: Float,
        generalId: Int?
    ) {
        //変更なければ何もしない
        if( (_plan!!.lineType == lineType) &&
            (_plan!!.color === color) &&
            (_plan!!.colorAlpha == alpha) &&
            (_plan!!.lineWidth == lineWidth) )
            // With nothing changed, neither the view nor the database is touched.
            return

        //とりあえず表示すべき項目を変える
        _plan!!.lineType = lineType
        _plan!!.color = color
        _plan!!.colorAlpha = alpha
        _plan!!.lineWidth = lineWidth

        // `view!!` requires the fragment's view to exist when the dialog delivers its result.
        view!!.findViewById<LineView>(R.id.lineView).apply {
            this.lineType = lineType
            this.color = color
            this.colorAlpha = alpha
            this.lineWidth = lineWidth
        }

        //編集内容をDBに保存
        GlobalScope.launch {
            MyDatabase.db.planDao().update(_plan!!)
        }
    }

}
