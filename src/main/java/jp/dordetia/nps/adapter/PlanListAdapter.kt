/*
 * Shows a RecyclerView list that mixes section headings with plan rows. Each plan row shows the
 * plan's line style, name, departure and arrival times, total distance and visibility. The
 * handlers change the bound Plan objects directly and save visibility changes to the database in a
 * background coroutine. Callbacks report row taps, location taps, selection changes and whether
 * the selected plans are all visible or all invisible. Select mode shows the checkboxes, hides the
 * location button and makes a row tap toggle selection instead of opening the plan.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mapbox.mapboxsdk.geometry.LatLng

import java.text.SimpleDateFormat

import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.view.LineView

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlanListAdapter(
    val context: Context,
    val dataset: ArrayList<RecyclerState>,
    val currentLatLng: LatLng,
    var selectMode: Boolean = false,
    val listener: PlanListListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read once when the adapter is built, and every later bind and switch toggle uses this same
     * object.
     */
    private val _layerSetting: LayerSetting = PreferenceHelper.layerSetting

    /**
     * Holds the plan-row views, looked up once per holder so that rebinding skips findViewById.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mViewGroup: ViewGroup = mView.findViewById<RelativeLayout>(R.id.layout)
        val mCheck: CheckBox = mView.findViewById(R.id.check)
        val mNameTextView: TextView = mView.findViewById(R.id.nameTextView)
        val mLocationButton: ImageButton = mView.findViewById(R.id.locationButton)
        val mSwitch: Switch = mView.findViewById(R.id.toggleSwitch)
        val mLineView: LineView = mView.findViewById(R.id.lineView)
        val mDepartureAtTextView: TextView = mView.findViewById(R.id.departureAtText)
        val mArrivalAtTextView: TextView = mView.findViewById(R.id.arrivalAtText)
        val mDistanceText: TextView = mView.findViewById(R.id.distanceText)

        override fun toString(): String {
            return super.toString()
        }
    }

    inner class SectionViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mLabelTextView: TextView = mView.findViewById(R.id.labelText)

        override fun toString(): String {
            return super.toString()
        }
    }

    /**
     * Type 0 entries must have dataset set and type 1 entries must have label set; reading the
     * other lateinit property throws. The no-argument constructor sets neither and leaves type 0,
     * so binding such an entry would throw.
     */
    class RecyclerState {
        // 0: 通常の行データ, 1: 見出し
        var type: Int = 0
        lateinit var dataset: Plan
        lateinit var label: String

        constructor()

        constructor(dataset: Plan) {
            this.type = 0
            this.dataset = dataset
        }

        constructor(label: String) {
            this.type = 1
            this.label = label
        }
    }

    interface PlanListListener {
        fun onClickRow(item: Plan)

        fun onClickPlanLocationButton(item: Plan)

        fun onChangeSelected()

        fun onSelectedAllVisible()

        fun onSelectedAllInvisible()
    }

    /**
     * viewType comes from getItemViewType. A value of 1 inflates a heading and any other value
     * inflates a plan row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.plan_list_section_item, parent, false)

            return SectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.plan_list_item, parent, false)

            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataset[position].type
    }

    /**
     * Holders are recycled, so every view state and click listener is set again here for the
     * current position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val state = dataset[position]

        if (holder is SectionViewHolder) {
            holder.mLabelTextView.text = state.label
        } else if (holder is ViewHolder) {
            val data = state.dataset

            holder.mCheck.visibility = if (selectMode) View.VISIBLE else View.GONE
            holder.mCheck.isChecked = data.selected
            holder.mLineView.lineType = data.lineType
            holder.mLineView.color = data.color
            holder.mLineView.colorAlpha = data.colorAlpha
            holder.mLineView.lineWidth = data.lineWidth
            holder.mNameTextView.text = data.name

            // The pattern comes from a string resource, and a null time is shown as dashes.
            val format = SimpleDateFormat(context.getString(R.string.datetime_at_format))
            holder.mDepartureAtTextView.text = data.departureAt?.let { format.format(it) } ?: "-----"
            holder.mArrivalAtTextView.text = data.arrivalAt?.let { format.format(it) } ?: "-----"

            // The distance is computed again from all points on every bind.
            val distance = MapLocation.totalDistance(data.points)
            holder.mDistanceText.setText(UnitConvertor.distanceString(distance))

            holder.mSwitch.isChecked = data.visible

            // INVISIBLE keeps the button's space in the layout, so the row does not shift when the
            // mode changes.
            if (selectMode) {
                holder.mLocationButton.visibility = View.INVISIBLE
            } else {
                // 非選択時の処理
                holder.mLocationButton.visibility =
                    if (_layerSetting.kouroKeikaku && data.visible) View.VISIBLE else View.INVISIBLE

                // This listener is only reset outside select mode. In select mode the old listener
                // stays, but the button cannot be tapped.
                holder.mLocationButton.setOnClickListener {
                    listener.onClickPlanLocationButton(data)
                }
            }

            // The isPressed check ignores programmatic changes, such as the isChecked set above
            // while the previous bind's listener is still attached. Without it, rebinding could
            // write another plan's visibility to the database.
            holder.mSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    data.visible = isChecked

                    if (!selectMode) {
                        holder.mLocationButton.visibility =
                            if (_layerSetting.kouroKeikaku && data.visible) View.VISIBLE else View.INVISIBLE
                    }

                    // The save runs without waiting for it to finish, so the UI continues before
                    // the database write completes.
                    GlobalScope.launch {
                        MyDatabase.db.planDao().update(data)
                    }

                    checkVisibleState()
                }
            }

            // In select mode, a tap toggles the plan's selection and updates the checkbox
            // directly, without a rebind.
            holder.mViewGroup.setOnClickListener {
                if (selectMode) {
                    data.selected = !data.selected

                    holder.mCheck.isChecked = data.selected

                    checkVisibleState()
                    listener.onChangeSelected()
                } else {
                    listener.onClickRow(data)
                }
            }
        }
    }

    /**
     * Among the selected plans, it calls onSelectedAllInvisible if none are visible, which also
     * happens when nothing is selected. It calls onSelectedAllVisible if all are visible. With a
     * mix, for example 3 selected and 1 visible, neither callback is called.
     */
    fun checkVisibleState() {
        val selected = planDataset().filter { it.selected }
        if (selected.filter { it.visible }.isEmpty()) {
            listener.onSelectedAllInvisible()
        } else if (selected.filter { it.visible }.size == selected.size) {
            listener.onSelectedAllVisible()
        }
    }

    /**
     * Skips heading entries and keeps the list order.
     */
    private fun planDataset(): List<Plan> {
        return dataset.filter { it.type == 0 }.map { it.dataset }
    }

    fun selectedCount(): Int {
        return planDataset().filter { it.selected }.size
    }

    fun hasInvisible(): Boolean {
        return planDataset().any { !it.visible }
    }

    /**
     * Entering select mode clears all selections, but leaving it keeps them. A full rebind is
     * needed so that every row updates its checkbox and location button.
     */
    fun updateSelectMode(value: Boolean) {
        selectMode = value

        if (selectMode) {
            planDataset().forEach {
                it.selected = false
            }
        }

        this.notifyDataSetChanged()
    }

    /**
     * Calls neither checkVisibleState nor any listener, so callers must update any state that
     * depends on the selection themselves.
     */
    fun updateAllSelect(select: Boolean) {
        planDataset().forEach {
            it.selected = select
        }

        this.notifyDataSetChanged()
    }

}
