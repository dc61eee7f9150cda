/*
 * Shows a full-screen, non-titled dialog that displays the loading layout over a tinted background
 * taken from a color resource. It cannot be dismissed by touching outside it.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentLoadingDialogBinding

class LoadingDialogFragment : DialogFragment() {

    private lateinit var binding: FragmentLoadingDialogBinding
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.MiddleDimDialogFragmentStyle)
        binding = FragmentLoadingDialogBinding.inflate(layoutInflater)
        // requestFeature must come before setContentView, because Android rejects window features
        // requested after content has been added.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding.root)

        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.loading_progress_bg
                )
            )
        )
        dialog.window?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
