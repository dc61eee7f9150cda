/*
 * Shows a dialog that offers up to three ways of deleting map data and passes the chosen one to a
 * host listener. newInstance puts the downloaded-area flag into the fragment arguments, and
 * onCreateDialog reads it back. onCreateDialog then picks the listener, inflates the layout and
 * wires the buttons. Each button opens a final confirmation AlertDialog and closes this dialog at
 * once. The listener callback runs only when the user confirms with the delete button.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentClearMapdataDialogBinding

/**
 * キャッシュクリアのダイアログ
 */
class ClearMapDataDialogFragment : DialogFragment() {

    /**
     * The host must implement this, because the casts in onCreateDialog are unchecked and throw
     * ClassCastException if the parent fragment or activity does not.
     */
    interface ClearMapDataDialogFragmentListener {
        fun cacheClear()
        fun deleteDownloadedMap()
        fun resetMapDatabase()
    }

    companion object {
        const val BUNDLE_KEY_HAS_DOWNLOADED_AREA = "BUNDLE_KEY_HAS_DOWNLOADED_AREA"

        /**
         * The flag travels in the arguments Bundle rather than a field, so the framework restores
         * it when it recreates the fragment.
         */
        fun newInstance(hasDownloadedArea: Boolean): ClearMapDataDialogFragment {
            val fragment = ClearMapDataDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean(BUNDLE_KEY_HAS_DOWNLOADED_AREA, hasDownloadedArea)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var _hasDownloadedArea = false
    private var _listener: ClearMapDataDialogFragmentListener? = null
    private lateinit var binding: FragmentClearMapdataDialogBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the arguments or the key are missing, the flag is false and the downloaded-map row is
        // hidden.
        _hasDownloadedArea = arguments?.getBoolean(BUNDLE_KEY_HAS_DOWNLOADED_AREA) ?: false

        // 親Fragment、なければActivityをリスナーとして使う
        _listener = when {
            // A parent fragment takes precedence, so when this dialog is shown from a fragment's
            // child manager, the activity is never asked.
            parentFragment != null -> parentFragment as ClearMapDataDialogFragmentListener
            activity != null -> activity as ClearMapDataDialogFragmentListener
            else -> null
        }

        // This is a plain Dialog with a custom style, not an AlertDialog, despite the name; it is
        // the object returned at the end.
        val builder = Dialog(activity as Context, R.style.CustomDialog)
        binding = FragmentClearMapdataDialogBinding.inflate(layoutInflater)
        builder.setContentView(binding.root)
        binding.dialogHeader.toolbar.title = "マップデータの削除"
        // The window wraps its content instead of taking the default dialog width.
        builder.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        binding.dialogHeader.toolbar.setNavigationIcon(jp.dordetia.nps.R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener { builder.dismiss() }

        // Both the label and the button are hidden, so no empty caption is left behind.
        if (!_hasDownloadedArea) {
            binding.deleteDownloadedMapTextView.visibility = View.GONE
            binding.deleteDownloadMapButton.visibility = View.GONE
        }

        binding.cacheClearButton.setOnClickListener {
            AlertDialog.Builder(activity as Context)
                .setTitle("最終確認")
                .setMessage("地図の一次キャッシュを削除してもよろしいですか？\nこの操作は取り消せませんのでご注意ください")
                .setPositiveButton(R.string.delete) { _, _ ->
                    _listener?.cacheClear()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // The confirmation is built on the activity context, not on this dialog. Dismissing
            // here leaves only the confirmation on screen, and cancelling it does not bring this
            // menu back.
            builder.dismiss()
        }

        binding.deleteDownloadMapButton.setOnClickListener {
            AlertDialog.Builder(activity as Context)
                .setTitle("最終確認")
                .setMessage("ダウンロード済みのマップデータを削除してもよろしいですか？\nこの操作は取り消せませんのでご注意ください")
                .setPositiveButton(R.string.delete) { _, _ ->
                    _listener?.deleteDownloadedMap()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            builder.dismiss()
        }

        binding.resetMapDatabaseButton.setOnClickListener {
            AlertDialog.Builder(activity as Context)
                .setTitle("最終確認")
                .setMessage("アプリ内に保存されている地図データを削除してもよろしいですか？\nこの操作は取り消せませんのでご注意ください")
                .setPositiveButton(R.string.delete) { _, _ ->
                    _listener?.resetMapDatabase()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            builder.dismiss()
        }

        // A tap outside does not close the dialog. Only the back icon or one of the action buttons
        // does.
        builder.setCanceledOnTouchOutside(false)
        return builder
    }
}
