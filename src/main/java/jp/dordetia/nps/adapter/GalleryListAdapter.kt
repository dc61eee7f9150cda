/*
 * Shows a list of images given as URI strings, decoding each one through ContentUtil when its row
 * is bound and falling back to a broken-image icon. Tapping a row hands its URI string to the
 * GalleryListListener, and the adapter itself never changes the list.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import jp.dordetia.nps.R
import jp.dordetia.nps.util.ContentUtil

class GalleryListAdapter(
    val context: Context,
    val dataset: ArrayList<String>,
    val listener: GalleryListListener
) : RecyclerView.Adapter<GalleryListAdapter.ViewHolder>() {

    interface GalleryListListener {
        fun onClickRow(imageUri: String)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mViewGroup: ViewGroup = mView.findViewById(R.id.layout)
        val mImageView: ImageView = mView.findViewById(R.id.imageView)

        override fun toString(): String {
            // Adds nothing to the base description.
            return super.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.gallery_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The same URI string is used both to load the picture and as the value reported on click.
        val item = dataset[position]

        // Android 10 未満はサムネイル、それ以降は getBitmap で画像を読み込みます。
        // 取得できなかった場合は代替画像を表示します。
        var bitmap: Bitmap? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Decoding runs on every bind, so a row scrolled back into view loads its image again.
            bitmap = ContentUtil.getThumbnailBitmap(context, item)
        } else {
            bitmap = ContentUtil.getBitmap(context, item, 4)
        }
        if (bitmap != null) {
            holder.mImageView.setImageBitmap(bitmap)
        } else {
            holder.mImageView.setImageResource(R.drawable.ic_broken_image)
        }

        holder.mViewGroup.setOnClickListener(View.OnClickListener {
            listener.onClickRow(item)
        })
    }
}
