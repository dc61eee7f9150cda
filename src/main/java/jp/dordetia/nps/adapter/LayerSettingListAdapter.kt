/*
 * Binds layer settings to rows with a title, image, description, toggle switch and premium badge.
 * Each item supplies lambdas that read its enabled state, say whether the switch may be edited and
 * store a new state. The subscribed lambda gates the items that need a subscription, and a user
 * toggle writes through the item and then redraws every row.
 */
package jp.dordetia.nps.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.R
import jp.dordetia.nps.dto.LayerSettingListItem

class LayerSettingListAdapter(
    val dataset: ArrayList<LayerSettingListItem>,
    val fragmentManager: FragmentManager,
    val subscribed: () -> Boolean
) : RecyclerView.Adapter<LayerSettingListAdapter.ViewHolder>() {

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitleTextView: TextView = mView.findViewById(R.id.titleTextView)
        val mImageView: ImageView = mView.findViewById(R.id.imageView)
        val mDescriptionTextView: TextView = mView.findViewById(R.id.descriptionTextView)
        val mSwitch: Switch = mView.findViewById(R.id.toggleSwitch)
        val mPremiumImage: ImageView = mView.findViewById(R.id.premiumImage)

        override fun toString(): String {
            return super.toString() + " '" + mTitleTextView.text + "'"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layer_setting_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Logs the title and the current enabled state on each bind.
        Log.d(
            LayerSettingListAdapter::class.simpleName,
            "${MyApplication.applicationContext().getString(dataset[position].titleResId)} ${dataset[position].enable.invoke()}"
        )
        holder.mTitleTextView.setText(dataset[position].titleResId)
        holder.mImageView.setImageResource(dataset[position].imageResId)
        holder.mDescriptionTextView.setText(dataset[position].descriptionResId)
        // The listener from the previous bind is still attached at this point, but a programmatic
        // change is not pressed, so that listener ignores it.
        holder.mSwitch.isChecked = dataset[position].enable.invoke()
        // A subscription-only item is locked while the user is not subscribed; in every other case
        // canEditSwitch decides.
        holder.mSwitch.isEnabled = if (dataset[position].needSubscribe) {
            if (subscribed.invoke()){
                dataset[position].canEditSwitch.invoke()
            } else {
                false
            }
        } else {
            dataset[position].canEditSwitch.invoke()
        }
        holder.mSwitch.setOnCheckedChangeListener { button, b ->
            // Only react to user taps, not to programmatic state changes.
            if (button.isPressed) {
                dataset[position].updateEnable.invoke(b)
                // Rebinds all rows so that each one reads its state from its lambdas again.
                notifyDataSetChanged()
            }
        }
        // The badge shows only for an item that needs a subscription while the user is not
        // subscribed.
        holder.mPremiumImage.visibility = if (subscribed.invoke() || dataset[position].needSubscribe.not()) View.GONE else View.VISIBLE
    }
}
