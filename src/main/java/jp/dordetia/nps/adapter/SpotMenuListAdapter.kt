/*
 * Shows each SpotGenre as a RecyclerView row with its icon resource and its localized name, and
 * reports row taps to a SpotMenuListListener. Genres that need a subscription have their name
 * opacity set by whichever of two callbacks Billing.subscribedExecute runs.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.map.SpotGenre

class SpotMenuListAdapter(val context: Context, val dataset: List<SpotGenre>, val listener: SpotMenuListListener): RecyclerView.Adapter<SpotMenuListAdapter.ViewHolder>() {
    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView){
        val mViewGroup: ViewGroup = mView.findViewById(R.id.layout)
        val mIconImageView: ImageView = mView.findViewById(R.id.iconImageView)
        val mNameTextView: TextView = mView.findViewById(R.id.nameTextView)

        override fun toString(): String {
            return super.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.spot_menu_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val spotGenre = dataset[position]
        holder.mIconImageView.setImageResource(spotGenre.iconResource)
        // nameResource is a string resource ID, resolved through the Context passed to the
        // adapter.
        holder.mNameTextView.text =  context.getString(spotGenre.nameResource)
        if (spotGenre.needSubscribe) {
            // The first callback sets the name to full opacity and the second dims it to 0.4.
            // Billing decides which one runs.
            Billing.subscribedExecute({ holder.mNameTextView.alpha = 1f }, { holder.mNameTextView.alpha = 0.4f })
        } else {
            // Resets opacity for genres that need no subscription, since a reused holder may still
            // be dimmed to 0.4 from an earlier genre.
            holder.mNameTextView.alpha = 1f
        }
        // Set again on every bind, so a reused holder passes the genre it now shows.
        holder.mViewGroup.setOnClickListener { listener.onClickRow(spotGenre) }
    }

    interface SpotMenuListListener {
        fun onClickRow(spotGenre: SpotGenre)
    }
}
