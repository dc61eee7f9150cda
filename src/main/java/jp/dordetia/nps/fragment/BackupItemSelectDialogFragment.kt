/*
 * Shows a dialog for one chosen backup entry, from which the user can restore it, share it with
 * another app, or delete it. The entry arrives through the arguments set by newInstance and is
 * read back in onCreateDialog, which also picks the listener from the parent fragment or, failing
 * that, the host activity. A restore goes through BackupUtil with a completion callback and a
 * progress callback, and each one posts its view changes to the main dispatcher. While a restore
 * runs, the buttons give way to a progress view. A successful restore and every confirmed delete
 * notify the listener before the dialog dismisses.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentBackupItemSelectDialogBinding
import jp.dordetia.nps.dto.BackupListItem
import jp.dordetia.nps.util.BackupUtil
import jp.dordetia.nps.util.FileUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BackupItemSelectDialogFragment : DialogFragment() {

    companion object {
        const val BUNDLE_KEY_BACKUP_LIST_ITEM = "BUNDLE_KEY_BACKUP_LIST_ITEM"

        /**
         * The entry is stored in the fragment arguments rather than a field, so onCreateDialog can
         * read it back under the same key.
         */
        fun newInstance(item: BackupListItem) =
            BackupItemSelectDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_KEY_BACKUP_LIST_ITEM, item)
                }
            }
    }

    interface BackupItemSelectDialogFragmentListener {
        fun backupItemRestored()
        fun backupItemDeleted()
    }

    private var _item: BackupListItem? = null
    /**
     * A parent fragment takes precedence over the activity even when both exist, and whichever one
     * is chosen must implement the interface, or the cast throws.
     */
    internal var _listener: BackupItemSelectDialogFragmentListener? = null

    internal lateinit var binding: FragmentBackupItemSelectDialogBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Stays null if the fragment was not built through newInstance, and the !! uses below then
        // throw.
        _item = arguments?.getParcelable(BUNDLE_KEY_BACKUP_LIST_ITEM)
        _listener = if (parentFragment != null) {
            parentFragment as BackupItemSelectDialogFragmentListener
        } else if (activity != null) {
            activity as BackupItemSelectDialogFragmentListener
        } else {
            null
        }
        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        binding = FragmentBackupItemSelectDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

        binding.dialogHeader.toolbar.title = "処理選択"

        // The size is set after setContentView so the window wraps the inflated layout instead of
        // keeping the dialog's default size.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
        )

        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener { dialog.dismiss() }

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        binding.messageTextView.text = sdf.format(_item!!.backupDate) + "の履歴が選択されました。実行する処理を選択して下さい"

        // This is the idle layout: the choice buttons are shown and the progress view is hidden,
        // and the restore flow swaps the two.
        binding.buttonsLayout.visibility = View.VISIBLE
        binding.progressLayout.root.visibility = View.GONE

        binding.restoreButton.setOnClickListener {
            // getButton only returns the button once show() has run, so the red text is applied at
            // the end of the chain.
            AlertDialog.Builder(activity as Context).setTitle("リストア注意点").setMessage(R.string.restore_dialog_alert_message)
                .setPositiveButton("リストアする") { _, _ ->
                    _item?.let { item ->
                        binding.dialogHeader.toolbar.title = "リストア中"
                        binding.buttonsLayout.visibility = View.GONE
                        binding.progressLayout.root.visibility = View.VISIBLE
                        binding.messageTextView.visibility = View.GONE
                        // Removing the navigation icon takes away the only close control besides
                        // the buttons, and because isCancelable is false, the dialog cannot be
                        // closed until the restore callback runs.
                        binding.dialogHeader.toolbar.setNavigationIcon(null)
                        // Both callbacks hop to Dispatchers.Main, so the view updates run on the
                        // main thread whatever thread BackupUtil calls them from.
                        BackupUtil.restoreBackupCache(activity as Context,
                            item.backupDir,
                            { isSuccess, failureMessage ->
                                GlobalScope.launch(Dispatchers.Main) {
                                    // Puts the dialog back into the idle layout set up before the
                                    // restore began.
                                    binding.dialogHeader.toolbar.title = "処理選択"
                                    binding.buttonsLayout.visibility = View.VISIBLE
                                    binding.progressLayout.root.visibility = View.GONE
                                    binding.messageTextView.visibility = View.VISIBLE
                                    binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)

                                    // The listener is told before dismiss(), while the dialog's
                                    // views still belong to it. A failed restore shows its message
                                    // instead.
                                    if (isSuccess) {
                                        _listener?.backupItemRestored()
                                    } else {
                                        Toast.makeText(activity, failureMessage, Toast.LENGTH_LONG).show()
                                    }

                                    dialog.dismiss()
                                }
                            },
                            { message, progress ->
                                GlobalScope.launch(Dispatchers.Main) {
                                    // Each progress report replaces both the message text and the
                                    // bar position, so only the latest report is shown.
                                    binding.progressLayout.progressMessageTextView.text = message
                                    binding.progressLayout.progressBar.progress = progress
                                }
                            })
                    }
                }.setNegativeButton(R.string.cancel, null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
        }

        binding.openOtherAppButton.setOnClickListener {
            // The share intent points at the entry's backup directory, and the activity handles
            // the launch.
            val intent = BackupUtil.backupShareIntent(activity as Context, _item!!.backupDir)
            requireActivity().startActivity(intent)
        }

        binding.deleteButton.setOnClickListener {
            AlertDialog.Builder(activity as Context).setTitle("削除確認").setMessage(sdf.format(_item!!.backupDate) + "のデータを削除してもよろしいですか？一旦削除するとやり直せませんのでご注意ください")
                .setPositiveButton("削除") { _, _ ->
                    FileUtil.deleteDirectoryRecursive(_item!!.backupDir)
                    // The listener is called only after the recursive delete has returned.
                    _listener?.backupItemDeleted()

                    dialog.dismiss()
                }.setNegativeButton(R.string.cancel, null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
        }

        binding.cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        // Back presses and taps outside the dialog do not dismiss it, so only the cancel button,
        // the navigation icon or a completed action can close it.
        this.isCancelable = false

        return dialog
    }
}
