/*
 * Shows a dialog that previews and then imports a shared GPX file. newInstance stores the file Uri
 * in the arguments, and onCreateDialog reads it back, counts the file's three kinds of entries in
 * a background coroutine, and enables the import button only when some count is nonzero. The
 * import runs in GlobalScope, updates the progress views and finally calls gpxImported on the
 * hosting activity, while the close and back buttons call cancelGpxImport instead. Because the
 * instance is retained, its fields and binding survive activity recreation, and onCreateDialog
 * rebuilds the views from them.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentGpxImportDialogBinding
import jp.dordetia.nps.util.FileUtil
import jp.dordetia.nps.util.GpxUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GpxImportDialogFragment : DialogFragment() {
    private var _uri: Uri? = null
    /**
     * Entry counts from analyzeShareGpx, null until that analysis finishes; while it is null, the
     * progress handler updates only the message, not the bar.
     */
    private var _counts: Triple<Int, Int, Int>? = null
    /** Set once the import starts; the instance outlives a recreation of its activity. */
    private var _importing = false
    /**
     * Reassigned on each onCreateDialog, and the coroutines read this field rather than a captured
     * value, so after a recreation they update the newest views.
     */
    private lateinit var binding: FragmentGpxImportDialogBinding

    companion object {
        const val BUNDLE_KEY_URI = "BUNDLE_KEY_URI"
        fun newInstance(uri: Uri): GpxImportDialogFragment {
            val fragment = GpxImportDialogFragment()
            val args = Bundle().also { it.putParcelable(BUNDLE_KEY_URI, uri) }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the hosting activity; when it is not, the safe casts yield null and both
     * calls are skipped.
     */
    interface GpxImportDialogFragmentListener {
        fun cancelGpxImport()
        fun gpxImported()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _uri = arguments?.getParcelable(BUNDLE_KEY_URI)
        // Kept across activity recreation (e.g. rotation), so that a running import reports to
        // the live activity and dialog.
        retainInstance = true
        val listener = activity as? GpxImportDialogFragmentListener
        // Taken here on the main thread: read inside the coroutines below, activity is null while
        // the activity is being recreated.
        val context = activity as Context
        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        binding = FragmentGpxImportDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.dialogHeader.toolbar.title = "GPXインポート"
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener {
            listener?.cancelGpxImport()
            dialog.dismiss()
        }

        val filename = FileUtil.getFileNameFromUri(activity as Context, _uri)
        binding.fileNameTextView.text = filename

        binding.progressLayout.root.visibility = View.GONE

        binding.closeButton.setOnClickListener {
            listener?.cancelGpxImport()
            dialog.dismiss()
        }
        binding.importButton.setOnClickListener {
            binding.dialogHeader.toolbar.title = "GPXインポート中"
            binding.buttonLayout.visibility = View.GONE
            binding.progressLayout.root.visibility = View.VISIBLE
            binding.messageTextView.visibility = View.GONE
            binding.dialogHeader.toolbar.setNavigationIcon(null) // 戻るボタンを消す
            // A dialog recreated during the import only shows its progress.
            if (_importing) return@setOnClickListener
            _importing = true
            GlobalScope.launch {
                GpxUtil.importSharedGpx(context, _uri) { message, count ->
                    GlobalScope.launch(Dispatchers.Main) {
                        binding.progressLayout.progressMessageTextView.text = message
                        // The bar shows the callback's count as a percentage of all three counts,
                        // using integer division: with counts (3, 2, 5) and count 4 the bar gets 4
                        // * 100 / 10 = 40.
                        _counts?.let { counts ->
                            val max = counts.first + counts.second + counts.third
                            val progress = count * 100 / max
                            binding.progressLayout.progressBar.progress = progress
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    (activity as? GpxImportDialogFragmentListener)?.gpxImported()
                    this@GpxImportDialogFragment.dialog?.dismiss()
                }
            }
        }

        // Back presses and outside taps do not close the dialog; only the close button, the back
        // icon or a finished import do.
        isCancelable = false
        binding.importButton.isEnabled = false
        // On a recreated dialog this replays the click so it shows the progress layout, and the
        // guard at the top of the listener keeps a second import from starting.
        if (_importing) binding.importButton.performClick()
        GlobalScope.launch {
            // Runs on every onCreateDialog, recreations included, so the count rows are filled
            // again for the new views.
            _counts = GpxUtil.analyzeShareGpx(context, _uri)
            withContext(Dispatchers.Main) {
                if (_counts!!.first == 0) {
                    binding.myPointRow.visibility = View.GONE
                } else {
                    binding.myPointTextView.text = "${_counts!!.first}件"
                    binding.myPointRow.visibility = View.VISIBLE
                }
                // The plan row appears only when MyEnvironment.isNps() is true; otherwise it stays
                // hidden whatever the count.
                if (MyEnvironment.isNps()) {
                    if (_counts!!.second == 0) {
                        binding.planRow.visibility = View.GONE
                    } else {
                        binding.planTextView.text = "${_counts!!.second}件"
                        binding.planRow.visibility = View.VISIBLE
                    }
                } else {
                    binding.planRow.visibility = View.GONE
                }
                if (_counts!!.third == 0) {
                    binding.recordRow.visibility = View.GONE
                } else {
                    binding.recordTextView.text = "${_counts!!.third}件"
                    binding.recordRow.visibility = View.VISIBLE
                }

                // The second count is part of this test even when its row is hidden; an all-zero
                // result keeps the import button disabled and shows a message instead.
                if (_counts!!.first == 0 && _counts!!.second == 0 && _counts!!.third == 0) {
                    binding.messageTextView.text = "エラー"
                    binding.importButton.isEnabled = false
                } else {
                    binding.importButton.isEnabled = true
                }
            }
        }
        return dialog
    }
}
