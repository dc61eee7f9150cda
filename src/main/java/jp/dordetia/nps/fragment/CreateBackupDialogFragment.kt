/*
 * Runs a backup through BackupUtil while a progress dialog shows the messages and progress value
 * it reports. When the backup succeeds and produces a zip file, a share intent for that file is
 * started. In every outcome the result is then handed to the listener and the dialog is dismissed.
 * The listener is the parent fragment if there is one, otherwise the activity. The retained
 * instance and the _backupStarted flag together keep a rebuilt dialog from starting a second
 * backup.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import java.io.File
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentCreateBackupDialogBinding
import jp.dordetia.nps.util.BackupUtil

class CreateBackupDialogFragment() : DialogFragment() {

    private lateinit var binding: FragmentCreateBackupDialogBinding
    private var _listener: CreateBackupDialogFragmentListener? = null
    private val _handler = Handler(Looper.getMainLooper())
    /**
     * Read from the arguments on each onCreateDialog, and decides whether createNewBackup writes
     * the zip to the cache directory.
     */
    private var _toCacheDir : Boolean = false
    /**
     * Because the instance is retained, this flag keeps its true value across configuration
     * changes, and onCreateDialog skips the backup call when the dialog is rebuilt.
     */
    private var _backupStarted : Boolean = false

    interface CreateBackupDialogFragmentListener {
        fun backupFinished(result: Boolean, message: String?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        _toCacheDir = arguments?.getBoolean(BUNDLE_KEY_CREATE_BACKUP_TO_CACHE_DIR, false) ?: false
        // Keeps this fragment object, and so _backupStarted, alive when the activity is recreated.
        @Suppress("DEPRECATION")
        retainInstance = true
        // The hosting fragment or activity must implement CreateBackupDialogFragmentListener,
        // otherwise the cast throws ClassCastException.
        _listener = if (parentFragment != null)
            parentFragment as CreateBackupDialogFragmentListener
        else if (activity != null) activity as CreateBackupDialogFragmentListener
        else null

        val context = activity as Context
        val dialog = Dialog(context, R.style.CustomDialog)
        binding = FragmentCreateBackupDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.dialogHeader.toolbar.title = "バックアップ中"
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The backup starts the first time the dialog is built. Both callbacks post through the
        // main-looper handler so view and listener updates run on the main thread.
        if (!_backupStarted) BackupUtil.createNewBackup(activity as Context,
            _toCacheDir,
            { result: Boolean, backupZipFile: File?, toastMessage: String? ->
                if (result && backupZipFile != null) {
                    // Sharing happens only when the result is true and a file exists; a failed
                    // backup skips straight to notifying the listener.
                    val intent = BackupUtil.backupShareIntent(activity as Context, backupZipFile)
                    activity?.startActivity(intent)
                }
                _handler.post {
                    _listener?.backupFinished(result, toastMessage)
                    this.dialog?.dismiss()
                }
            },
            { progressMessage: String, progressValue: Int ->
                _handler.post {
                    binding.progressLayout.progressMessageTextView.text = progressMessage
                    binding.progressLayout.progressBar.progress = progressValue
                }
            }
        )
        // Set right after the call, so each later onCreateDialog on this retained instance leaves
        // the running backup alone.
        _backupStarted = true

        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    companion object {
        const val BUNDLE_KEY_CREATE_BACKUP_TO_CACHE_DIR = "BUNDLE_KEY_CREATE_BACKUP_TO_CACHE_DIR"

        /**
         * Puts the cache-directory choice into the arguments, where onCreateDialog reads it with
         * false as the default.
         */
        fun newInstance (
            toCacheDir: Boolean
        ): CreateBackupDialogFragment {
            return CreateBackupDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(BUNDLE_KEY_CREATE_BACKUP_TO_CACHE_DIR, toCacheDir)
                }
            }
        }
    }
}
