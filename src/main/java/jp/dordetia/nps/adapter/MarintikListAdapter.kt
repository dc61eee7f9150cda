/*
 * Shows a list of Marintik records as image rows in a RecyclerView. The holder looks up its views
 * once per inflated row. Each bind either loads the record's image through Picasso or shows a
 * broken-image drawable, shows or hides a "new" badge from isNew, and sends taps on the image to
 * the listener with that row's record.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.Marintik

class MarintikListAdapter (
    val context: Context,
    val dataset: List<Marintik>,
    val listener: MarinetikListListener
) : RecyclerView.Adapter<MarintikListAdapter.ViewHolder>() {

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mViewGroup: ViewGroup = mView.findViewById(R.id.layout)
        val mImageView: ImageView = mView.findViewById(R.id.imageView)
        val mNewLayout: ViewGroup = mView.findViewById(R.id.newLayout)

        override fun toString(): String {
            return super.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.marintik_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override  fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val marintik = dataset[position]

        // 画像
        when (marintik.image) {
            null -> {
                // A recycled holder may still have a load pending for an earlier row, and
                // cancelling it stops that image from later replacing the placeholder.
                Picasso.get().cancelRequest(holder.mImageView)
                holder.mImageView.setImageResource(R.drawable.ic_broken_image)
            }
            else -> {
                // The image value fills the %s of a fixed remote path.
                Picasso.get()
                    .load(Uri.parse(("https://sguide.example/gpxdl/%s").format(marintik.image)))
                    .into(holder.mImageView)
            }
        }

        Log.d(MarintikListAdapter::class.simpleName, "${marintik.id} ${if (marintik.isNew) "new" else "not new"}")

        // GONE lets the badge take no space on rows that are not new.
        holder.mNewLayout.visibility = if (marintik.isNew) View.VISIBLE else View.GONE

        // 行選択
        holder.mImageView.setOnClickListener {
            // The lambda captures this bind's record, and each rebind replaces the listener, so a
            // recycled row reports its current item.
            listener.onClickRow(marintik)
        }
    }

    interface MarinetikListListener {
        fun onClickRow(marintik: Marintik)
    }
}
