/*
 * Lists backups in a RecyclerView, one row per BackupListItem, labelled with its backup timestamp.
 * Each bind attaches two click handlers. The info button builds a detail dialog from the item's
 * date, file size and summary counts. A tap on the row layout passes the item to the
 * BackupListListener that the owner supplies, and the adapter never changes the list it was given.
 */
package jp.dordetia.nps.adapter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.dto.BackupListItem

class BackupListAdapter(
    val context: Context,
    val dataset: List<BackupListItem>,
    val listener: BackupListListener,
) :
    RecyclerView.Adapter<BackupListAdapter.ViewHolder>() {

    /**
     * Callback the owner implements to react when a row is tapped, as opposed to its info button.
     */
    interface BackupListListener {
        fun onClickRow(item: BackupListItem)
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mViewGroup: ViewGroup = mView.findViewById(R.id.layout)
        val mLabelTextView: TextView = mView.findViewById(R.id.labelTextView)
        val mInfoButton: ImageButton = mView.findViewById(R.id.infoButton)

        override fun toString(): String {
            return super.toString() + " '" + mLabelTextView.text + "'"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.backup_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataset[position]
        // One pattern serves both the row label and the dialog's date line, so both show the same
        // text.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        holder.mLabelTextView.text = format.format(item.backupDate)
        holder.mInfoButton.setOnClickListener {
            val message = StringBuilder()
            message.append("日時: ")
            message.append(format.format(item.backupDate))
            message.append("\n")
            message.append("ファイルサイズ: ")
            // Shows raw bytes only when the size divided by 1024 is not positive. Otherwise the
            // quotient is cut to an Int and shown as KB, so 5000 gives 4KB.
            if (item.fileSize / 1024 <= 0) {
                message.append(item.fileSize)
                message.append("Byte")
            } else {
                message.append((item.fileSize / 1024).toInt())
                message.append("KB")
            }
            message.append("\n")
            message.append("マイポイント: ")
            // A missing summary or count falls back to 0 instead of failing.
            message.append(item.backupSummary?.mypoints_count ?: 0)
            message.append("件")
            message.append("\n")
            message.append("記録: ")
            // Records are counted as the size of the routes collection, which is also 0 when
            // absent.
            message.append(item.backupSummary?.routes_count?.size ?: 0)
            message.append("件")
            // The plan line appears only when MyEnvironment.isNps() holds.
            if (MyEnvironment.isNps()) {
                message.append("\n")
                message.append("計画: ")
                message.append(item.backupSummary?.plan_records_count?.size ?: 0)
                message.append("件")
            }

            AlertDialog.Builder(context)
                .setTitle("データ詳細")
                .setMessage(message.toString())
                .setPositiveButton(R.string.close, { _, _ ->
                })
                .show()
        }
        holder.mViewGroup.setOnClickListener(View.OnClickListener {
            listener.onClickRow(item)
        })
    }
}
