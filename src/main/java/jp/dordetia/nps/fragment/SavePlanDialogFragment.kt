/*
 * Shows a modal save dialog that reports the user's choice to its host through
 * SavePlanDialogFragmentListener. newInstance stores an edit-mode flag in the arguments, and
 * onCreateDialog reads it back, finds the host that acts as listener and shows either a name field
 * with a plain save button or a separate save-edits button. Each button calls one listener method
 * and then dismisses the dialog. The finish button first asks for confirmation in a nested
 * AlertDialog.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R

class SavePlanDialogFragment : DialogFragment() {

    companion object {
        const val BUNDLE_KEY_EDIT_MODE = "BUNDLE_KEY_EDIT_MODE"
        fun newInstance(editMode: Boolean): SavePlanDialogFragment {
            val fragment = SavePlanDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean(BUNDLE_KEY_EDIT_MODE, editMode)
            fragment.arguments = bundle
            return fragment
        }
    }

    interface SavePlanDialogFragmentListener {
        fun onClickSave(name: String)
        fun onClickEditSave()
        fun onClickCancel()
        fun onClickFinish()
    }

    private var _listener: SavePlanDialogFragmentListener? = null
    private var _editMode: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this._editMode = arguments?.getBoolean(BUNDLE_KEY_EDIT_MODE, false) ?: false

        // The parent fragment is preferred over the activity, and whichever is found must
        // implement the listener or the cast throws ClassCastException; with neither, the listener
        // stays null and the buttons only dismiss.
        this._listener = if (parentFragment != null) {
            parentFragment as SavePlanDialogFragmentListener
        } else if (activity != null) {
            activity as SavePlanDialogFragmentListener
        } else {
            null
        }

        val dialog = Dialog(activity as Context, R.style.CustomDialog)

        dialog.setContentView(R.layout.fragment_save_plan_dialog)
        dialog.setCanceledOnTouchOutside(false)

        // In edit mode the name field and plain save button are hidden, so only onClickEditSave
        // can be reached; otherwise only onClickSave can.
        dialog.findViewById<Button>(R.id.saveButton).visibility =  if(_editMode) View.GONE else View.VISIBLE
        dialog.findViewById<Button>(R.id.saveEdittedButton).visibility = if(_editMode) View.VISIBLE else View.GONE
        dialog.findViewById<EditText>(R.id.nameEditText).visibility = if(_editMode) View.GONE else View.VISIBLE

        dialog.findViewById<Button>(R.id.saveButton).setOnClickListener {
            _listener?.onClickSave(dialog.findViewById<EditText>(R.id.nameEditText).text.toString())
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.saveEdittedButton).setOnClickListener {
            _listener?.onClickEditSave()
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            _listener?.onClickCancel()
            dialog.dismiss()
        }
        // Answering no closes only the confirmation, leaving this dialog open; onClickFinish runs
        // only on the positive answer.
        dialog.findViewById<Button>(R.id.finishButton).setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.save_plan_title)
                .setMessage(R.string.save_plan_without_save_text)
                .setPositiveButton(R.string.ok) { _, _ ->
                    _listener?.onClickFinish()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
