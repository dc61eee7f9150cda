/*
 * Asks whether to resume the current record or start a new one, and reports the choice to a
 * listener. The listener is the parent fragment if there is one, otherwise the activity. Each
 * choice calls the listener before dismissing the dialog, while cancel only dismisses it.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R

class RecordFromContinuationDialogFragment : DialogFragment() {

    interface RecordFromContinuationDialogListener {
        fun onClickStartCurrent()
        fun onClickStartNew()
    }

    private var _listener: RecordFromContinuationDialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws ClassCastException if the chosen host does not implement the listener,
        // and the activity is not checked as a fallback when a parent fragment exists.
        _listener = when {
            parentFragment != null -> parentFragment as RecordFromContinuationDialogListener
            activity != null -> activity as RecordFromContinuationDialogListener
            else -> {
                null
            }
        }

        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        dialog.setContentView(R.layout.fragment_record_from_continuation_dialog)
        dialog.setCanceledOnTouchOutside(false)

        // The listener is called before dismiss, so the host handles the choice while the dialog
        // is still attached.
        dialog.findViewById<Button>(R.id.startCurrentButton).setOnClickListener {
            _listener?.onClickStartCurrent()
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.startNewButton).setOnClickListener {
            _listener?.onClickStartNew()
            dialog.dismiss()
        }

        // Cancel reports nothing to the listener.
        dialog.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
