/*
 * Shows a RecyclerView list that mixes section label rows with record rows, each record row
 * showing its line style, thumbnail, start and end times, distance, a visibility switch and a
 * location button. Items come from a list of RecyclerState wrappers whose type picks the row
 * layout through getItemViewType and onCreateViewHolder. Record rows change the shared Record
 * objects in place: the switch writes visible and saves the record to the database, and a row tap
 * in select mode flips selected. After such changes the adapter reports back through
 * RecordListListener, while updateSelectMode and updateAllSelect reset flags on every record and
 * redraw the whole list.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mapbox.mapboxsdk.geometry.LatLng

import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.extentions.parseColor
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.ContentUtil
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.view.LineView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecordListAdapter(
        val context: Context,
        val dataset: ArrayList<RecyclerState>,
        val currentLatLng: LatLng,
        var selectMode: Boolean = false,
        val listener: RecordListListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks to the host for selection changes, the all-visible and all-invisible states worked
     * out by checkVisibleState, and taps on a row or its location button.
     */
    interface RecordListListener {
        fun onChangeSelected()
        fun onSelectedAllVisible()
        fun onSelectedAllInvisible()
        fun onClickRecordLocationButton(record: Record)
        fun onClickRow(record: Record)
    }

    /**
     * Its koukaiKiroku flag is one of the conditions for showing the location button on a record
     * row.
     */
    private val _layerSetting = PreferenceHelper.layerSetting

    //レコードリスト表示用のカスタムクラス
    class RecyclerState()  {
        /**
         * Type 0 marks a record row that uses dataset, and type 1 marks a section row that uses
         * label. Only the matching lateinit field is set, so reading the other one throws.
         */
        var type = 0
        lateinit var dataset: Record
        lateinit var label: String
        constructor(dataset: Record) : this() {
            this.type = 0
            this.dataset = dataset
        }

        constructor(label: String) : this() {
            this.type = 1
            this.label = label
        }
    }

    //ViewHolder
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mViewGroup: ViewGroup = mView.findViewById<RelativeLayout>(R.id.layout)!!
        val mCheck: CheckBox = mView.findViewById(R.id.check)!!
        val mNameTextView: TextView = mView.findViewById(R.id.nameTextView)!!
        val mLocationButton: ImageButton = mView.findViewById(R.id.locationButton)!!
        val mSwitch: Switch = mView.findViewById(R.id.toggleSwitch)!!
        val mLineView: LineView = mView.findViewById(R.id.lineView)!!
        val mThumbnailImageView = mView.findViewById<ImageView>(R.id.thumbnailImage)
        val mStartAtTextView: TextView = mView.findViewById(R.id.startAtText)!!
        val mEndAtTextView: TextView = mView.findViewById(R.id.endAtText)!!
        val mDistanceText: TextView = mView.findViewById(R.id.distanceText)!!

        override fun toString(): String {
            return super.toString()
        }
    }

    //ViewHolder
    inner class SectionViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mLabelTextView: TextView = mView.findViewById(R.id.labelText)!!

        override fun toString(): String {
            return super.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The viewType values come from getItemViewType, which returns RecyclerState.type, so 1
        // inflates a section row and anything else inflates a record row.
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.record_list_section_item, parent, false)
            return SectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.record_list_item, parent, false)
            return ViewHolder(view)
        }
    }

    override fun getItemCount() = dataset.size

    override fun getItemViewType(position: Int): Int {
        val state = dataset[position]
        return state.type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val state = dataset[position]
        // The holder's class, not the state's type, picks the branch, so it relies on
        // onCreateViewHolder having matched the holder to the type.
        if (holder is SectionViewHolder) {
            with(holder) {
                mLabelTextView.text = state.label
            }
        } else if(holder is ViewHolder) {
            val record = state.dataset
            with(holder) {
                // The checkbox only appears in select mode, but its checked state is always synced
                // so it is correct when select mode turns on.
                mCheck.visibility = if (selectMode) View.VISIBLE else View.GONE
                mCheck.isChecked = record.selected
                mLineView.lineType = record.lineType
                mLineView.color = record.color
                mLineView.unknownColor = record.unknownColor?.let{ it.parseColor() }
                mLineView.colorAlpha = record.colorAlpha
                mLineView.lineWidth = record.lineWidth
                mNameTextView.text = record.name
                // A record with a stored imageUrl loads its thumbnail directly. If loading gives
                // null, the broken-image icon is shown instead.
                if (record.imageUrl != null) {
                    val thumbnailBitmap = ContentUtil.getThumbnailBitmap(context, record.imageUrl!!)
                    if (thumbnailBitmap != null) {
                        holder.mThumbnailImageView.setImageBitmap(thumbnailBitmap)
                    } else {
                        holder.mThumbnailImageView.setImageResource(R.drawable.ic_broken_image)
                    }
                } else {
                    // The placeholder shows while images are looked up in the background for the
                    // record's creation time, skipping ignoreImageUrls.
                    holder.mThumbnailImageView.setImageResource(R.drawable.ic_broken_image)
                    CoroutineScope(Dispatchers.Default).launch {
                        ContentUtil.images(context, record.createdAt, record.ignoreImageUrls, true) { urls ->
                            if (urls.isNotEmpty()) {
                            // 保存して再描画する
                                CoroutineScope(Dispatchers.Main).launch {
                                    // This runs on Main because it redraws the list. Once imageUrl
                                    // is set, the next bind of this record takes the direct
                                    // thumbnail branch instead of searching again.
                                    record.imageUrl = urls[0]
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
                mStartAtTextView.text = record.startAtText(context)
                mEndAtTextView.text = record.endAtText(context)
                mDistanceText.text = UnitConvertor.distanceString(record.distance)
                mSwitch.isChecked = record.visible
                if (selectMode) {
                    mLocationButton.visibility = View.INVISIBLE
                } else {
                    // The button needs all three conditions. For example, a visible record with
                    // distance 0f still gets INVISIBLE, so the row layout keeps its space.
                    mLocationButton.visibility = if (_layerSetting.koukaiKiroku && record.visible && record.distance > 0f) View.VISIBLE else View.INVISIBLE
                    mLocationButton.setOnClickListener {
                        listener.onClickRecordLocationButton(record)
                    }
                }
                // The isPressed check ignores changes made from code. When a recycled holder's
                // isChecked is set above, the old listener is still attached and would otherwise
                // write the new state into the previous record.
                mSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (buttonView.isPressed) {
                        record.visible = isChecked
                        if (!selectMode) {
                            mLocationButton.visibility = if (_layerSetting.koukaiKiroku && record.visible && record.distance > 0f) View.VISIBLE else View.INVISIBLE
                        }
                        // The database save runs in the background and the UI does not wait for
                        // it, so the row and the callbacks update at once.
                        GlobalScope.launch {
                            MyDatabase.db.recordDao().update(record)
                        }
                        checkVisibleState()
                    }
                }
                // In select mode a tap toggles selection and updates the checkbox in place without
                // rebinding. Otherwise the tap goes to the host as a row click.
                mViewGroup.setOnClickListener {
                    if (selectMode) {
                        record.selected = !record.selected
                        mCheck.isChecked = record.selected
                        checkVisibleState()
                        listener.onChangeSelected()
                    } else {
                        listener.onClickRow(record)
                    }
                }
            }
        }
    }

    /**
     * Counts the selected records whose visible flag is true. If none are (which includes having
     * no selection), it reports onSelectedAllInvisible. If all of them are, it reports
     * onSelectedAllVisible. For a mixed case, such as 1 of 3, it calls nothing.
     */
    fun checkVisibleState() {
        val allCount = recordDataset().filter { it.selected }
        val invisibleCount = allCount.filter { it.visible }.size
        if (invisibleCount == 0) {
            listener.onSelectedAllInvisible()
        } else if (invisibleCount == allCount.size) {
            listener.onSelectedAllVisible()
        }
    }

    /**
     * Drops section rows and returns the underlying Record objects, so changes made through this
     * list reach the same records the rows show.
     */
    private fun recordDataset(): List<Record> {
        return dataset
            .filter { it.type == 0 }
            .map { it.dataset }
    }

    fun selectedCount(): Int {
        return recordDataset().count { it.selected }
    }

    fun hasInvisible(): Boolean {
        return recordDataset().any { !it.visible }
    }

    /**
     * Entering select mode clears every record's selection so a new selection starts empty.
     * Leaving it keeps the flags, and the full redraw shows or hides the checkboxes and location
     * buttons.
     */
    fun updateSelectMode(mode: Boolean) {
        selectMode = mode
        if (mode) {
            recordDataset().map { it.selected = false }
        }
        notifyDataSetChanged()
    }

    fun updateAllSelect(select: Boolean) {
        // map is used only for its side effect of setting the flag on each record, and the redraw
        // then updates every visible checkbox.
        recordDataset().map { it.selected = select }
        notifyDataSetChanged()
    }
}
