/*
 * A function object that hides the activity's progress right away. It then posts to the activity's
 * handler a debug message, followed by a call that gives only the message to the wrapped listener;
 * the result flag and file are ignored.
 */
package jp.dordetia.nps

import java.io.File

internal class RegularBackupSpotUpdateListener(
    private val activity: SplashActivity,
    private val listener: (String?) -> Unit
) : (Boolean, File?, String?) -> Unit {
    override fun invoke(res: Boolean, file: File?, msg: String?) {
        activity.hideProgress()
        activity._handler.post {
            activity.addDebugMessage("checkSpotUpdate end 6")
            listener(msg)
        }
    }
}
