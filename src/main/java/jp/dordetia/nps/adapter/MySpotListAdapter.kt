/*
 * Lists MySpot records, split by section label rows, with each record's icon, name, distance from
 * currentLatLng and a visibility switch. Each dataset entry is a RecyclerState whose type picks
 * both the view type and the holder class. Visibility and selection are kept as flags on the
 * MySpot objects themselves, so whoever holds the same objects sees changes made here. In select
 * mode a row tap toggles selected, and the listener hears of the change and of whether all
 * selected records are now visible or invisible. Outside select mode a tap opens the record, and
 * switch changes are written through EntityCache in a coroutine.
 */
package jp.dordetia.nps.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mapbox.mapboxsdk.geometry.LatLng

import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MySpotIcon
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
class MySpotListAdapter(
    val context: Context,
    val dataset: ArrayList<RecyclerState>,
    val currentLatLng: LatLng,
    var selectMode: Boolean = false,
    val listener: MySpotListListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read once when the adapter is built, and its mypoint flag decides, with each record's
     * visible flag, whether the location button shows.
     */
    private val _layerSetting = PreferenceHelper.layerSetting

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mViewGroup: ViewGroup = mView.findViewById(R.id.layout)
        val mCheck: CheckBox = mView.findViewById(R.id.check)
        val mIconImageView: ImageView = mView.findViewById(R.id.iconImageView)
        val mNameTextView: TextView = mView.findViewById(R.id.nameTextView)
        val mDistanceTextView: TextView = mView.findViewById(R.id.distanceTextView)
        val mLocationButton: ImageButton = mView.findViewById(R.id.locationButton)
        val mSwitch: Switch = mView.findViewById(R.id.toggleSwitch)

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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // viewType comes from getItemViewType, so any type other than SECTION_LABEL gets the
            // record layout.
            RecyclerState.SECTION_LABEL -> LayoutInflater.from(parent.context)
                .inflate(R.layout.myspot_list_section_item, parent, false)
                .let({ SectionViewHolder(it) })
            else -> LayoutInflater.from(parent.context)
                .inflate(R.layout.myspot_list_item, parent, false)
                .let({ ViewHolder(it) })
        }
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataset[position].type
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val state = dataset[position]

        // The holder class follows state.type, so label is read only on section states and dataset
        // only on record states, where each lateinit field is set.
        if (holder is SectionViewHolder) {
            holder.mLabelTextView.text = state.label
        } else if (holder is ViewHolder) {
            val record = state.dataset

            holder.mCheck.visibility = if (selectMode) View.VISIBLE else View.GONE
            holder.mCheck.isChecked = record.selected

            // アイコン
            holder.mIconImageView.setImageBitmap(record.icon.bitmap(context, record.colorARGB(context)))

            // 名前
            holder.mNameTextView.text = record.name

            // 距離
            val distance = MapLocation.distanceBetween(currentLatLng, record.latLng())
            holder.mDistanceTextView.text = UnitConvertor.distanceString(distance.distance)

            // Setting isChecked here may fire the listener left from this holder's previous bind,
            // but that listener acts only while the switch is pressed, so it does not change the
            // earlier record.
            holder.mSwitch.isChecked = record.visible

            if (selectMode) {
                // INVISIBLE rather than GONE keeps the row's layout the same in both modes.
                holder.mLocationButton.visibility = View.INVISIBLE
            } else {
                // スイッチON時のみ、座標移動ボタン
                holder.mLocationButton.visibility =
                    when (_layerSetting.mypoint && record.visible) {
                        true -> View.VISIBLE
                        else -> View.INVISIBLE
                    }

                holder.mLocationButton.setOnClickListener {
                    listener.onClickSpotLocationButton(record)
                }
            }

            // スイッチ変更
            holder.mSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // The record is changed in place and the button is recomputed with the same
                    // rule as above, since no rebind happens.
                    record.visible = isChecked
                    if (!selectMode) {
                        holder.mLocationButton.visibility =
                            when (_layerSetting.mypoint && record.visible) {
                                true -> View.VISIBLE
                                else -> View.INVISIBLE
                            }
                    }
                    // The write is not awaited and is not tied to the view's lifetime.
                    GlobalScope.launch {
                        EntityCache.updateMySpot(record)
                    }
                    checkVisibleState()
                }
            }

            // 行選択
            holder.mViewGroup.setOnClickListener {
                // In select mode a tap flips selected and updates the checkbox directly instead of
                // rebinding the row.
                if (selectMode) {
                    record.selected = !record.selected
                    holder.mCheck.isChecked = record.selected
                    checkVisibleState()
                    listener.onChangeSelected()
                } else {
                    listener.onClickRow(record)
                }
            }
        }
    }

    /**
     * Counts visible records among the selected ones. With 3 selected, 0 visible calls
     * onSelectedAllInvisible, 3 calls onSelectedAllVisible, and 1 or 2 call nothing. With none
     * selected both counts are 0 and the first branch matches, so onSelectedAllInvisible is
     * called.
     */
    fun checkVisibleState() {
        val items = recordDataset().filter { it.selected }
        val visible = items.filter { it.visible }.count()

        when (visible) {
            0 -> listener.onSelectedAllInvisible()
            items.count() -> listener.onSelectedAllVisible()
        }
    }

    private fun recordDataset(): List<MySpot> {
        // Section entries are dropped first, since their dataset field is never set.
        return dataset.filter { it.type == RecyclerState.RECORD }.map { it.dataset }
    }

    fun selectedCount(): Int {
        return recordDataset().filter { it.selected }.count()
    }

    fun hasInvisible(): Boolean {
        return recordDataset().any { !it.visible }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateSelectMode(mode: Boolean) {
        // Entering select mode clears every selection, while leaving it keeps the flags. Rebinding
        // all rows switches the checkboxes and location buttons.
        selectMode = mode
        if (mode) {
            recordDataset().forEach {
                it.selected = false
            }
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateAllSelect(select: Boolean) {
        recordDataset().forEach {
            it.selected = select
        }
        notifyDataSetChanged()
    }

    /**
     * Each secondary constructor sets type and one of dataset or label. The primary one leaves
     * type RECORD with neither set.
     */
    class RecyclerState() {
        var type = RECORD
        lateinit var dataset: MySpot
        lateinit var label: String

        constructor(dataset: MySpot) : this() {
            this.type = RECORD
            this.dataset = dataset
        }

        constructor(label: String) : this() {
            this.type = SECTION_LABEL
            this.label = label
        }

        companion object {
            /**
             * These values also serve as the RecyclerView view types.
             */
            const val RECORD = 0
            const val SECTION_LABEL = 1
        }
    }

    interface MySpotListListener {
        fun onClickRow(mySpot: MySpot)
        fun onClickSpotLocationButton(mySpot: MySpot)
        fun onChangeSelected()
        fun onSelectedAllVisible()
        fun onSelectedAllInvisible()
    }
}
