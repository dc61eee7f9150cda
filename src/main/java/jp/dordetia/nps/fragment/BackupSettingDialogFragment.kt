/*
 * Provides a full-screen settings dialog with two spinners: one for how many backups to keep and
 * one for how often to create them. Each choice is written to PreferenceHelper as soon as it is
 * selected. The one exception is a keep-count below the number of backup directories that
 * BackupUtil currently reports, which first needs confirmation; accepting it prunes the extra
 * backups through BackupUtil. After a keep-count change the host fragment or activity is notified
 * through the listener interface.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.adapter.KeyValuePairArrayAdapter
import jp.dordetia.nps.databinding.FragmentBackupSettingDialogBinding
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.BackupUtil

/**
 * データ保存するまでの間隔や、保存する件数の上限などを設定するためのダイアログ。
 *
 */
class BackupSettingDialogFragment : DialogFragment() {
    /**
     * イベントリスナー
     */
    internal var listener: BackupSettingDialogFragmentListener? = null

    /**
     * These three lateinit fields are assigned only in onCreateDialog, so any earlier access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentBackupSettingDialogBinding
    private lateinit var saveCountSpinnerAdapter: KeyValuePairArrayAdapter
    private lateinit var createIntervalSpinnerAdapter: KeyValuePairArrayAdapter

    /**
     * 呼び出し元にイベントリスナーを追加する。
     */
    interface BackupSettingDialogFragmentListener {
        /**
         * Backupを保存する上限が変更されたときに呼ばれる。
         */
        fun updateBackupCountLimit()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A parent fragment takes precedence over the activity. Either cast throws
        // ClassCastException if the host does not implement the listener interface.
        listener = when {
            parentFragment != null -> parentFragment as BackupSettingDialogFragmentListener
            activity != null -> activity as BackupSettingDialogFragmentListener
            else -> null
        }
        // A plain Dialog with the custom style is used instead of an AlertDialog, and the next
        // steps size its window to fill the screen.
        val builder = Dialog(activity!!, R.style.CustomDialog)
        binding = FragmentBackupSettingDialogBinding.inflate(layoutInflater)
        builder.setContentView(binding.root)

        binding.dialogHeader.toolbar.title = "データ履歴設定"
        builder.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        binding.dialogHeader.toolbar.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader.toolbar.setNavigationOnClickListener {
            builder.dismiss()
        }

        // 保存する数
        saveCountSpinnerAdapter = KeyValuePairArrayAdapter(activity!!, android.R.layout.simple_spinner_item)
        saveCountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The keys are the stored limits, and the key -1 means unlimited.
        saveCountSpinnerAdapter.add(Pair(1, "1件"))
        saveCountSpinnerAdapter.add(Pair(3, "3件"))
        saveCountSpinnerAdapter.add(Pair(5, "5件"))
        saveCountSpinnerAdapter.add(Pair(10, "10件"))
        saveCountSpinnerAdapter.add(Pair(-1, "無制限"))
        binding.saveCountSpinner.adapter = saveCountSpinnerAdapter
        // The stored selection is applied before the listener is attached.
        binding.saveCountSpinner.setSelection(saveCountSelectedSpinnerPosition(), false)
        binding.saveCountSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val spinner = parent as Spinner
                val pair = spinner.selectedItem as Pair<Int, String>
                // The number of existing backup directories is compared with the chosen limit. For
                // example, choosing 3 while 5 exist asks for confirmation, but choosing 10 or
                // unlimited does not.
                val filePaths = BackupUtil.backupDirs(activity!!)

                // 現在、保存している数より少ない場合、変更確認ダイアログを表示する
                if (pair.first != -1 && filePaths.size > pair.first) {
                    val dialog = AlertDialog.Builder(activity!!)
                        .setTitle("削除確認")
                        .setMessage("${pair.first}件保存する設定が選択され、現在${filePaths.size}件のファイルが保存されています。\n変更した場合、超えた分は削除されますがよろしいですか？")
                        .setPositiveButton("変更") { _, _ ->
                            PreferenceHelper.backupSaveLimit = pair.first
                            // The limit is saved first. Then the excess backups are pruned, and
                            // the listener is notified in the completion callback.
                            BackupUtil.backupCountOrganization(activity!!, pair.first) {
                                listener?.updateBackupCountLimit()
                            }
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            binding.saveCountSpinner.setSelection(
                                saveCountSelectedSpinnerPosition()
                            )
                        }
                        .setOnCancelListener {
                            // The preference is still the old value here, so re-selecting its
                            // position moves the spinner back to the previous choice.
                            binding.saveCountSpinner.setSelection(
                                saveCountSelectedSpinnerPosition()
                            )
                        }
                        .show()
                    // getButton is called after show(), once the dialog's buttons exist.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED)
                } else {
                    // No backups would be removed, so the new limit is stored and the host is
                    // notified right away.
                    PreferenceHelper.backupSaveLimit = pair.first
                    listener?.updateBackupCountLimit()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // バックアップを作成する間隔
        createIntervalSpinnerAdapter = KeyValuePairArrayAdapter(activity!!, android.R.layout.simple_spinner_item)
        createIntervalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The keys are -1 for disabled, 1 for daily, 2 for weekly and 3 for monthly.
        createIntervalSpinnerAdapter.add(Pair(-1, "無効"))
        createIntervalSpinnerAdapter.add(Pair(1, "毎日"))
        createIntervalSpinnerAdapter.add(Pair(2, "毎週"))
        createIntervalSpinnerAdapter.add(Pair(3, "毎月"))
        binding.createIntervalSpinner.adapter = createIntervalSpinnerAdapter
        binding.createIntervalSpinner.setSelection(createIntervalSelectedSpinnerPosition(), false)
        binding.createIntervalSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val spinner = parent as Spinner
                val pair = spinner.selectedItem as Pair<Int, String>
                // The interval is saved immediately and the listener is not notified.
                PreferenceHelper.backupInterval = pair.first
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        // Only the back navigation icon or the back key can close the dialog.
        builder.setCanceledOnTouchOutside(false)
        return builder
    }


    /**
     * Returns the adapter position for the stored limit. If getPosition gives -1, the entry keyed
     * 5 is used instead. It must only be called after onCreateDialog has filled the adapter.
     */
    fun saveCountSelectedSpinnerPosition() : Int {
        var selectedPosition = saveCountSpinnerAdapter.getPosition(PreferenceHelper.backupSaveLimit)
        if (selectedPosition == -1) {
            selectedPosition = saveCountSpinnerAdapter.getPosition(5)
        }
        return selectedPosition
    }

    /**
     * Returns the adapter position for the stored interval, or the position of the daily entry
     * (key 1) when getPosition gives -1.
     */
    fun createIntervalSelectedSpinnerPosition() : Int {
        var selectedPosition = createIntervalSpinnerAdapter.getPosition(PreferenceHelper.backupInterval)
        if (selectedPosition == -1) {
            selectedPosition = createIntervalSpinnerAdapter.getPosition(1)
        }
        return selectedPosition
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }
}
