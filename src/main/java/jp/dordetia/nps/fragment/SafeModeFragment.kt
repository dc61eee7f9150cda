/*
 * Shows a safe-mode screen that stops the location and map download services, shows the app and
 * data versions, lists backups, and offers buttons to create or share a backup, hide every record,
 * mail support or close the activity. onActivityCreated wires the views and then observes two
 * BackupViewModel streams. The backups observer refills _dataset, the list the adapter reads, and
 * works out _canCreateNew on a background coroutine. The record summary observer picks a warning
 * message. Row taps open a selection dialog whose results come back through the listener methods
 * at the end.
 */
package jp.dordetia.nps.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import jp.dordetia.nps.LocationService
import jp.dordetia.nps.MapDownloadService
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.BackupListAdapter
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.dto.BackupListItem
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.BackupUtil
import jp.dordetia.nps.util.Util
import jp.dordetia.nps.viewmodel.BackupViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements the adapter's row listener and three dialog listener interfaces, so the dialogs it
 * opens report back to this fragment.
 */
class SafeModeFragment : Fragment(), BackupListAdapter.BackupListListener,
    BackupItemSelectDialogFragment.BackupItemSelectDialogFragmentListener,
    BackupSettingDialogFragment.BackupSettingDialogFragmentListener,
    CreateBackupDialogFragment.CreateBackupDialogFragmentListener {
    companion object {
        fun newInstance() = SafeModeFragment()
    }

    /**
     * Set from outside through setListener; nothing in this class calls it.
     */
    private var _listener: BackupFragmentListener? = null
    private lateinit var _listAdapter: BackupListAdapter
    /**
     * Written from a GlobalScope coroutine and read by the create button's click handler on the
     * main thread. It starts false, so a tap before the first check finishes takes the share path.
     */
    @Volatile
    var _canCreateNew = false

    lateinit var _viewModel: BackupViewModel
    /**
     * The adapter holds this same instance, so it is cleared and refilled in place, never
     * replaced, and the adapter is then notified.
     */
    val _dataset = mutableListOf<BackupListItem>()
    private val _df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_safe_mode, container, false)
    }

    fun setListener(listener: BackupFragmentListener) {
        _listener = listener
    }

    interface BackupFragmentListener {
        fun backupItemRestored()
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    private fun stopServices() {
        activity?.let { fragmentActivity ->
            val context = fragmentActivity as Context

            val intent = Intent(context, LocationService::class.java)
            intent.putExtra(LocationService.REQUEST_CODE, LocationService.STOP_REQUEST)
            fragmentActivity.startService(intent)

            val intent2 = Intent(context, MapDownloadService::class.java)
            intent2.putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DOWNLOAD_STOP_REQUEST)
            fragmentActivity.startService(intent2)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(R.id.appVersionTextView).text =
            Util.versionName(requireActivity())
        requireView().findViewById<TextView>(R.id.dataVersionTextView).text =
            "ver." + PreferenceHelper.getStyleVersion()
        requireView().findViewById<TextView>(R.id.safeModeMessage1TextView).text =
            getString(R.string.safe_mode_message1, getString(R.string.app_name))

        // Both services get their stop request as a start command, not through
        // stopService.
        stopServices()

        val dividerItemDecoration =
            DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(dividerItemDecoration)
        val layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        _listAdapter = BackupListAdapter(requireActivity(), _dataset, this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = _listAdapter

        // Only stores -1 as the backup interval; the screen shows no other change.
        requireView().findViewById<FrameLayout>(R.id.disableCreateIntervalButton)
            .setOnClickListener {
                PreferenceHelper.backupInterval = -1
            }

        // Opens the create dialog when the database changed after the latest backup. Otherwise, if
        // any backup exists, it shares the one with the greatest backupDate. With no backups and
        // no changes, a tap does nothing.
        requireView().findViewById<FrameLayout>(R.id.createBackupButton).setOnClickListener {
            if (_canCreateNew) {
                CreateBackupDialogFragment.newInstance(false).show(
                    childFragmentManager,
                    CreateBackupDialogFragment::class.java.simpleName
                )
            } else if (_dataset.size > 0) {
                val latestItem = _dataset.maxByOrNull { it.backupDate }
                var intent = BackupUtil.backupShareIntent(requireActivity(), latestItem?.backupDir!!)
                this.activity?.startActivity(intent)
            }
        }

        requireView().findViewById<FrameLayout>(R.id.disableAllRecordButton).setOnClickListener {
            // The update runs off the main thread. The summary is then reloaded so the record
            // message reflects the hidden records.
            GlobalScope.launch {
                MyDatabase.db.recordDao().updateAllVisible(false)
                _viewModel.loadRecordSummary()
            }
        }

        requireView().findViewById<FrameLayout>(R.id.finishButton).setOnClickListener {
            this.activity?.finish()
        }

        requireView().findViewById<FrameLayout>(R.id.contactButton).setOnClickListener {
            val template = "こちらに内容をご記入下さい。\n\n" +
                    "※以下の情報は変更しないで下さい。\n" +
                    "商品名：%s\n" +
                    "Version：%s（セーフモード）\n" +
                    "Data：%s\n" +
                    "OS：%s\n" +
                    "端末：%s / %s"

            // The arguments fill the six placeholders in order: app name, app version, data
            // version, OS release, device model and carrier name.
            val content = String.format(
                template,
                getString(R.string.app_name),
                Util.versionName(requireActivity()),
                "ver." + PreferenceHelper.getStyleVersion(),
                "Android" + Build.VERSION.RELEASE,
                Build.MODEL,
                Util.carrierName(requireActivity())
            )

            // The recipient and the subject both switch on MyEnvironment.isNps().
            val recipient = if (MyEnvironment.isNps()) {
                arrayOf("support-a@mail.example")
            } else {
                arrayOf("support-b@mail.example")
            }

            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps, which take
            // the address from EXTRA_EMAIL.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, recipient)
            intent.putExtra(
                Intent.EXTRA_SUBJECT, if (MyEnvironment.isNps()) {
                    "new pec smartお問い合わせ"
                } else {
                    "[海釣図V]お問い合わせ"
                }
            )
            intent.putExtra(Intent.EXTRA_TEXT, content)
            startActivity(Intent.createChooser(intent, "Send Email..."))
        }

        // This is assigned after the click listeners that use it are registered. That is fine
        // because those listeners only run on a later tap.
        _viewModel = ViewModelProviders.of(this).get(BackupViewModel::class.java)
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed, not
        // the fragment.
        _viewModel.backups.observe(viewLifecycleOwner, { backups ->
            _dataset.clear()
            _dataset.addAll(backups)
            // The coroutine reads this fixed copy instead of _dataset, which a later update may
            // clear while the check is running.
            val snapshot = _dataset.toList()

            // A new backup is allowed only when the database changed after the latest backup
            GlobalScope.launch {
                // An empty database never allows a new backup. Otherwise a missing timestamp
                // counts as 0. For example, a database modified at 1000 against a latest backup at
                // 900 allows one, and equal values do not. With no backups at all, a non-empty
                // database always allows one.
                _canCreateNew = if (MyDatabase.isEmpty()) {
                    false
                } else {
                    val dbLastModifiedAt = BackupUtil.dbLastModifiedAt()
                    if (snapshot.size > 0) {
                        val latestItem = snapshot.maxByOrNull { it.backupDate }
                        val latestBackup = latestItem?.backupSummary
                        (dbLastModifiedAt ?: 0L) > (latestBackup?.db_timestamp ?: 0L)
                    } else {
                        true
                    }
                }
            }

            // Runs right away, before _canCreateNew is recomputed. The list and the button state
            // are updated on their own schedules.
            _listAdapter.notifyDataSetChanged()
        })

        _viewModel.recordSummary.observe(viewLifecycleOwner, { recordSummary ->
            if (recordSummary.recordVisibleCount <= 0) {
                requireView().findViewById<TextView>(R.id.safeModeMessage3TextView).text =
                    getString(R.string.safe_mode_message3_1)
            } else {
                val text = StringBuilder()
                text.append(
                    getString(
                        R.string.safe_mode_message3_2,
                        recordSummary.recordVisibleCount
                    )
                )
                // Higher tiers are checked first, and either the record count or the point count
                // alone can raise the tier. For example, 60 records with 1,000,000 points gets the
                // middle message, and 10 records with 3,000,000 points gets the top one.
                if (recordSummary.recordVisibleCount >= 100 || recordSummary.recordVisiblePointCount >= 3000000) {
                    text.append(getString(R.string.safe_mode_message3_3_3))
                } else if (recordSummary.recordVisibleCount >= 50 || recordSummary.recordVisiblePointCount >= 2000000) {
                    text.append(getString(R.string.safe_mode_message3_3_2))
                } else {
                    text.append(getString(R.string.safe_mode_message3_3_1))
                }

                requireView().findViewById<TextView>(R.id.safeModeMessage3TextView).text =
                    text.toString()
            }
        })

        // Loads start only after both observers are attached, so the first results reach them.
        _viewModel.loadBackups()
        _viewModel.loadRecordSummary()
    }

    /**
     * Shown in the child fragment manager, so the dialog belongs to this fragment rather than to
     * the activity.
     */
    override fun onClickRow(item: BackupListItem) {
        BackupItemSelectDialogFragment.newInstance(item).show(childFragmentManager, BackupItemSelectDialogFragment::class.simpleName)
    }

    override fun backupFinished(
        result: Boolean,
        message: String?
    ) {
        // An error alert appears only for a failure that carries a message. Success, or a failure
        // without a message, shows nothing. The close button just dismisses the alert.
        if (!result && message != null) {
            AlertDialog.Builder(requireContext()).setTitle(getString(R.string.backup_error_dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.close) { dialog, which ->
                }.show()
        }
    }

    /**
     * Required by the listener interfaces; a deletion reloads the list, the others need no action
     * on this screen.
     */
    override fun backupItemDeleted() {
        _viewModel.loadBackups()
    }

    override fun backupItemRestored() {
        // Do nothing
    }

    override fun updateBackupCountLimit() {
        // Do nothing
    }
}
