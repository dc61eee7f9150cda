/*
 * Shows a list of SpotContainer entries as RecyclerView rows with an icon, a name, a distance and
 * an optional guide button, and passes taps to a SpotListListener. onCreateViewHolder inflates
 * spot_list_item for each new holder. onBindViewHolder then fills that holder for one position and
 * sets its two click listeners again on every bind, because holders are reused for other rows. The
 * adapter only reads the list it was given.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.dto.SpotContainer
import jp.dordetia.nps.map.SpotGenre
import jp.dordetia.nps.util.UnitConvertor

/**
 * Each SpotContainer row is drawn either from its mySpot or from its spot, chosen by isMySpot;
 * the other field is not read for that row.
 */
class SpotListAdapter(val context: Context, val dataset: List<SpotContainer>, val listener: SpotListListener): RecyclerView.Adapter<SpotListAdapter.ViewHolder>() {
    /**
     * Looks up the row's child views once, when the holder is created, so that later binds do not
     * search the layout again.
     */
    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView){
        val mViewGroup: ViewGroup = mView.findViewById(R.id.layout)
        val mIconImageView: ImageView = mView.findViewById(R.id.iconImageView)
        val mNameTextView: TextView = mView.findViewById(R.id.nameTextView)
        val mDistanceTextView: TextView = mView.findViewById(R.id.distanceTextView)
        val mSButton: ImageButton = mView.findViewById(R.id.sButton)

        override fun toString(): String {
            return super.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.spot_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val spotContainer = dataset[position]
        // The !! below relies on isMySpot being true only when mySpot is set, and on spot being
        // set otherwise.
        if (spotContainer.isMySpot) {
            val mySpot = spotContainer.mySpot!!
            // The user's own spot gets a bitmap built from its icon, using the color that
            // colorARGB returns for this context.
            holder.mIconImageView.setImageBitmap(mySpot.icon.bitmap(context, mySpot.colorARGB(context)))
            holder.mNameTextView.text = mySpot.name
            // Rows for the user's own spots never show the guide button.
            holder.mSButton.visibility = View.GONE
        } else {
            val spot = spotContainer.spot!!
            holder.mIconImageView.setImageResource(SpotGenre.fromInt(spot.genreId).iconResource);
            // Clears any color filter left on this reused ImageView, so the genre icon is shown
            // with its resource colors.
            holder.mIconImageView.clearColorFilter()
            holder.mNameTextView.text = spot.name
            // The button is visible only when the spot has a fileName and MyEnvironment.isNps()
            // returns true.
            holder.mSButton.visibility = if (spot.fileName != null && MyEnvironment.isNps()) View.VISIBLE else View.GONE
        }
        // A null distance shows the placeholder "-----". Otherwise the inner distance value is
        // formatted by UnitConvertor.distanceString.
        holder.mDistanceTextView.text = if (spotContainer.distance == null) "-----" else UnitConvertor.distanceString(spotContainer.distance!!.distance)
        // This lambda captures the container bound now, so a reused holder reports the row it
        // currently shows and not an earlier one.
        holder.mViewGroup.setOnClickListener { listener.onClickRow(spotContainer) }
        holder.mSButton.setOnClickListener {
            // The checks run again at tap time, so a tap does nothing for the user's own spots,
            // outside NPS, or when there is no fileName, even if the button is visible.
            if (!MyEnvironment.isNps()) return@setOnClickListener
            if (spotContainer.isMySpot) return@setOnClickListener
            val spot = spotContainer.spot!!
            if (spot.fileName != null) {
                listener.onClickSGuide(spot.fileName!!)
            }
        }
    }

    interface SpotListListener {
        fun onClickRow(spotContainer: SpotContainer)
        fun onClickSGuide(sguideFileName: String)
    }
}
