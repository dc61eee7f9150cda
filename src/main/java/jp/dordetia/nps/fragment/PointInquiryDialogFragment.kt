/*
 * Shows a list of point inquiry strings in a dialog with a toolbar whose back icon closes it.
 * newInstance stores the list in the arguments bundle, and onCreateDialog reads it back, so the
 * list comes back when the fragment is recreated. Each entry is shown on its own line in one text
 * view.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R

class PointInquiryDialogFragment : DialogFragment() {
    companion object {
        const val BUNDLE_KEY_POINT_INQUIRIES = "BUNDLE_KEY_POINT_INQUIRIES"

        fun newInstance(pointInquiries: List<String>): PointInquiryDialogFragment {
            val fragment = PointInquiryDialogFragment()
            val bundle = Bundle()
            // Copies the list into an ArrayList because putStringArrayList accepts only that type.
            bundle.putStringArrayList(BUNDLE_KEY_POINT_INQUIRIES, ArrayList(pointInquiries))
            fragment.arguments = bundle
            return fragment
        }
    }

    private var _pointInquiries: List<String>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is null when there are no arguments or no list under the key, and then the text
        // view gets an empty string.
        _pointInquiries = arguments?.getStringArrayList(BUNDLE_KEY_POINT_INQUIRIES)?.toList()

        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        dialog.setContentView(R.layout.fragment_point_inquiry_dialog)

        val toolbar = dialog.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = this.activity?.getText(R.string.point_inquiry_dialog_title)

        // Sizes the window to its content rather than the theme's default size.
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        dialog.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dialog.dismiss()
        }

        // Each entry is followed by a newline, so the list A, B becomes "A\nB\n", which has a
        // trailing blank line.
        val pointInquiryText = StringBuilder()
        this._pointInquiries?.forEach {
            pointInquiryText.append(it)
            pointInquiryText.append("\n")
        }
        dialog.findViewById<TextView>(R.id.pointInquiryText).text = pointInquiryText.toString()

        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

}
