/*
 * A function object that, whatever the result or message, hides the activity's progress and then
 * posts launchProcess to the activity's handler.
 */
package jp.dordetia.nps

internal class RestoreDialogResultListener(private val activity: SplashActivity) :
    (Boolean, String) -> Unit {
    override fun invoke(res: Boolean, msg: String) {
        activity.hideProgress()
        activity._handler.post {
            activity.launchProcess()
        }
    }
}
