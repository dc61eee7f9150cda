/*
 * Builds, shows and returns a dialog that confirms starting a voyage record. On OK, if the
 * choose-color preference is set, the line selection dialog opens and recording does not start
 * here. Otherwise the location service is started in the foreground and the activity enters record
 * mode. Cancel only dismisses the dialog.
 */
package jp.dordetia.nps

import android.app.AlertDialog
import android.content.Intent

import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper

fun showStartRecordDialog(activity: MainActivity): AlertDialog {
    return AlertDialog.Builder(activity)
        .setTitle(R.string.start_record_dialog_title)
        .setMessage(R.string.start_record_dialog_message)
        .setPositiveButton(R.string.ok2) { _, _ ->
            if (PreferenceHelper.voyageRecordChooseColor) {
                LineSelectDialogFragment.newInstance()
                    .show(
                        activity.supportFragmentManager,
                        LineSelectDialogFragment::class.simpleName
                    )
            } else {
                val intent = Intent(activity, LocationService::class.java)
                intent.putExtra(LocationService.REQUEST_CODE, LocationService.START_REQUEST)
                activity.startForegroundService(intent)
                // Record mode is switched on right after the start request is sent, without
                // waiting for the service to report back.
                activity.toggleRecordMode(true)
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
