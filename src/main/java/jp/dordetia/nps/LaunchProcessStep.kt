/*
 * Runs the splash screen's startup work as a chain of callbacks on SplashActivity: each step
 * starts the next only from its own completion callback, and the chain ends by launching the next
 * activity with the collected errors. The environment picks one of two chains, which differ only
 * in that the Kaichouzu chain runs a database migration after recovery. The error list is the
 * caller's own list, so entries added here are also visible to whoever passed it in.
 */
package jp.dordetia.nps

import jp.dordetia.nps.util.OldKaizuVMigrateUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LaunchProcessStep(activity: SplashActivity,
                                 errorMessages: MutableList<Pair<String, String>>
) : () -> Unit {
    /**
     * This is the same list object the caller passed in; a failed backup appends a pair of dialog
     * title and message before the list is handed to launchActivity.
     */
    val errorMessages: MutableList<Pair<String, String>>
    val activity: SplashActivity

    init {
        this.activity = activity
        this.errorMessages = errorMessages
    }

    // Runs the startup steps one after another, then opens the next activity
    override fun invoke() {
        // There is no else branch, so when neither environment check holds, no step runs and
        // launchActivity is never called.
        when {
            MyEnvironment.isNps() -> activity.reloadExifCache {
                activity.loadDbData {
                    // The DB recovery works on the my spots loadDbData has just read.
                    activity.recoverDB {
                        activity.styleVersionCheck {
                            activity.checkSubscribe {
                                activity.checkSpotUpdate {
                                    // A null message adds nothing; in both cases the activity is
                                    // launched last.
                                    activity.regularBackup { errorMessage ->
                                        errorMessage?.let {
                                            errorMessages.add(Pair(activity.getString(R.string.backup_error_dialog_title), errorMessage))
                                        }
                                        activity.launchActivity(errorMessages)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            MyEnvironment.isKaichouzu() -> {
                activity.reloadExifCache {
                    activity.loadDbData {
                        activity.recoverDB {
                            // The first lambda continues the chain once migration finishes; the
                            // second receives progress text and a rate.
                            OldKaizuVMigrateUtil.migrateDBIfNecessary(
                                activity,
                                {
                                    activity.styleVersionCheck {
                                        activity.checkSubscribe {
                                            activity.checkSpotUpdate {
                                                activity.regularBackup { errorMessage ->
                                                    errorMessage?.let {
                                                        errorMessages.add(Pair(activity.getString(R.string.backup_error_dialog_title), errorMessage))
                                                    }
                                                    activity.launchActivity(errorMessages)
                                                }
                                            }
                                        }
                                    }
                                },
                                { migrationMsg, progressRate ->
                                    // Progress updates are shown on the main thread
                                    CoroutineScope(Dispatchers.Main).launch {
                                        // At a rate of 100 or more, the progress view is hidden
                                        // first, yet the message is still passed on.
                                        if (progressRate >= 100) {
                                            activity.hideProgress()
                                        }
                                        activity.progressMessage(migrationMsg, progressRate)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }


}
