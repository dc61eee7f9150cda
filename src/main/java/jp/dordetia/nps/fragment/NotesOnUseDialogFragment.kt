/*
 * Builds an untitled dialog that fills the screen, shows the notes-on-use layout on a colored
 * background and closes through its OK button.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import jp.dordetia.nps.R

class NotesOnUseDialogFragment : DialogFragment() {
    companion object {
        fun newInstance(): NotesOnUseDialogFragment {
            return NotesOnUseDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity as Context, R.style.MiddleDimDialogFragmentStyle)
        // Must run before setContentView; requesting a window feature after content is set throws.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_notes_on_use_dialog)
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(activity as Context, R.color.notes_on_use_bg))
        )
        // Set after the content view so the window is stretched to the full screen instead of
        // wrapping its content.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        dialog.findViewById<Button>(R.id.okButton).setOnClickListener {
            dialog.dismiss()
        }

        // Touches outside are ignored. The dialog stays cancelable, so the back key can still
        // close it.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}
