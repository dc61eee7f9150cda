/*
 * A function object that passes each message and progress value unchanged to the activity's
 * progressMessage.
 */
package jp.dordetia.nps

internal class RestoreDialogProgressListener(private val activity: SplashActivity) :
    (String, Int) -> Unit {
    override fun invoke(message: String, progress: Int) {
        activity.progressMessage(message, progress)
    }
}
