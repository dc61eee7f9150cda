/*
 * Shows a full-screen dialog that lists backups from BackupViewModel and lets the user create,
 * share, inspect or configure them. Each time the view model's backups emit, the list is refreshed
 * and a background coroutine compares the database's last modified time with the newest backup's
 * stored db timestamp. That comparison sets a status message and the _canCreateNew flag. Both
 * action buttons read the flag to choose between creating a backup and sharing the newest one.
 * Child dialogs report back through the listener callbacks, and most of them reload the backups so
 * the same observer path runs again.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import java.text.SimpleDateFormat
import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.BackupListAdapter
import jp.dordetia.nps.databinding.FragmentBackupDialogBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.dto.BackupListItem
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.BackupUtil
import jp.dordetia.nps.viewmodel.BackupViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupDialogFragment : DialogFragment(), BackupListAdapter.BackupListListener, BackupItemSelectDialogFragment.BackupItemSelectDialogFragmentListener, BackupSettingDialogFragment.BackupSettingDialogFragmentListener, CreateBackupDialogFragment.CreateBackupDialogFragmentListener {
    /**
     * Assigned in onCreateDialog, so it must be set before any callback or coroutine touches it.
     */
    lateinit var binding: FragmentBackupDialogBinding
    private lateinit var _viewModel: BackupViewModel

    private lateinit var _listAdapter: BackupListAdapter

    /**
     * Shared with the adapter by reference; the observer replaces its contents in place, so the
     * list shows changes only after notifyDataSetChanged.
     */
    val _dataset = mutableListOf<BackupListItem>()

    val _df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Written by the background coroutine and read by button clicks on the main thread, hence
     * volatile. It stays false until the first comparison finishes, so early clicks take the share
     * branch.
     */
    @Volatile
    var _canCreateNew = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parent = requireActivity()

        val dialog = Dialog(parent, R.style.CustomDialog)
        binding = FragmentBackupDialogBinding.inflate(layoutInflater)

        dialog.setContentView(binding.root)

        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.MATCH_PARENT

        binding.dialogHeader.toolbar.title = "バックアップ・機種変更"
        dialog.window?.setLayout(width, height)

        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener { dialog.dismiss() }

        dialog.setCanceledOnTouchOutside(false)

        val decoration = DividerItemDecoration(parent, DividerItemDecoration.VERTICAL)
        binding.recyclerView.addItemDecoration(decoration)

        val manager = LinearLayoutManager(parent)
        binding.recyclerView.layoutManager = manager

        // Passes this fragment as the listener, so row taps arrive in onClickRow.
        _listAdapter = BackupListAdapter(parent, _dataset, this@BackupDialogFragment)
        binding.recyclerView.adapter = _listAdapter

        binding.messageTextView.text = getString(R.string.backup_dialog_message, PreferenceHelper.backupSaveLimit)
        binding.createBackupButton.setOnClickListener {
            // When the flag is set, this opens the create dialog; otherwise it shares the backup
            // with the latest backupDate. With an empty dataset a click does nothing.
            if (_canCreateNew) {
                CreateBackupDialogFragment.newInstance(false).show(childFragmentManager, CreateBackupDialogFragment::class.simpleName)
            } else {
                if (_dataset.size > 0) {
                    val item = _dataset.maxByOrNull { it.backupDate }
                    activity?.startActivity(BackupUtil.backupShareIntent(requireActivity(), item!!.backupDir))
                }
            }
        }
        // Behaves exactly like the create-backup button above.
        binding.createNewButton.setOnClickListener {
            if (_canCreateNew) {
                CreateBackupDialogFragment.newInstance(false).show(childFragmentManager, CreateBackupDialogFragment::class.simpleName)
            } else {
                if (_dataset.size > 0) {
                    val item = _dataset.maxByOrNull { it.backupDate }
                    activity?.startActivity(BackupUtil.backupShareIntent(requireActivity(), item!!.backupDir))
                }
            }
        }

        binding.backupSettingButton.setOnClickListener {
            BackupSettingDialogFragment().show(childFragmentManager, BackupSettingDialogFragment::class.simpleName)
        }

        // The view model is tied to this fragment's lifecycle. Its backups are delivered to the
        // observer below on every loadBackups call.
        _viewModel = ViewModelProviders.of(this).get(BackupViewModel::class.java)
        _viewModel.backups.observe(this) {
            _dataset.clear()
            _dataset.addAll(it)
            // Copies the list so the coroutine reads a fixed set even if the observer clears
            // _dataset again.
            val snapshot = _dataset.toList()

            // Compare the DB modification time with the latest backup to decide whether a new backup is needed
            GlobalScope.launch {
                if (!MyDatabase.isEmpty()) {
                    val lastModifiedAt = BackupUtil.dbLastModifiedAt()
                    if (snapshot.size > 0) {
                        val item = snapshot.maxByOrNull { it.backupDate }
                        // Elvis binds before the comparison, so a missing summary or timestamp
                        // compares against 0L. For example, a database modified at 5000 with a
                        // newest backup stamped 4000 counts as new data and sets the flag.
                        if (lastModifiedAt > item?.backupSummary?.db_timestamp ?: 0L) {
                            val msg = "前回の履歴（${_df.format(item?.backupDate)}）以降、<font color=#ff0000>新しいデータがあります</font>"
                            val html = HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT)
                            // View updates switch to the main thread, and the flag is written
                            // after the text is shown.
                            withContext(Dispatchers.Main) {
                                binding.historyMessageTextView.text = html
                            }
                            _canCreateNew = true
                        } else {
                            withContext(Dispatchers.Main) {
                                binding.historyMessageTextView.text =
                                    "前回の履歴（${_df.format(item?.backupDate)}）から変更はありません"
                            }
                            _canCreateNew = false
                        }
                    } else {
                        // The database has data but no backup exists yet, so creating one is
                        // offered.
                        val msg = "<font color=#ff0000>新しいデータがあります</font>"
                        val html = HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        withContext(Dispatchers.Main) {
                            binding.historyMessageTextView.text = html
                        }
                        _canCreateNew = true
                    }
                } else {
                    // Empty database: the flag is cleared, so the buttons only share an existing
                    // backup.
                    withContext(Dispatchers.Main) {
                        binding.historyMessageTextView.text = "データがありません"
                    }
                    _canCreateNew = false
                }
            }

            // Runs right away, while the status message arrives later from the coroutine.
            _listAdapter.notifyDataSetChanged()
        }
        // Initial load; the observer above handles the result.
        _viewModel.loadBackups()

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onClickRow(item: BackupListItem) {
        // Shown through childFragmentManager, keeping the detail dialog nested under this one.
        BackupItemSelectDialogFragment.newInstance(item).show(childFragmentManager, BackupItemSelectDialogFragment::class.simpleName)
    }

    override fun backupItemDeleted() {
        // Reloads so the deleted entry disappears and the status is recomputed.
        _viewModel.loadBackups()
    }

    override fun backupItemRestored() {
        (activity as? BackupFragmentListener)?.backupItemRestored()
    }

    /**
     * Re-renders the message with the new save limit, then reloads the list.
     */
    override fun updateBackupCountLimit() {
        binding.messageTextView.text = getString(R.string.backup_dialog_message, PreferenceHelper.backupSaveLimit)
        _viewModel.loadBackups()
    }

    override fun backupFinished(result: Boolean, message: String?) {
        // An alert appears only on failure with a non-null message; the list reloads in every
        // case.
        if (!result) {
            if (message != null) {
                AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.backup_error_dialog_title))
                        .setMessage(message)
                        .setPositiveButton(R.string.close, { dialog, which ->
                        }).show()
            }
        }
        _viewModel.loadBackups()
    }

    /**
     * Implemented by the hosting activity to learn that a restore happened; if the activity does
     * not implement it, the restore notice is dropped.
     */
    interface BackupFragmentListener {
        fun backupItemRestored()
    }
}
