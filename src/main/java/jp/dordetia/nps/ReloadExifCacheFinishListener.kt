/*
 * A function object that ignores both the result flag and the message, and posts to the activity's
 * handler a debug message followed by a call to the wrapped listener.
 */
package jp.dordetia.nps

internal class ReloadExifCacheFinishListener(
    private val activity: SplashActivity,
    private val listener: () -> Unit
) : (Boolean, String?) -> Unit {
    override fun invoke(res: Boolean, msg: String?) {
        activity._handler.post {
            activity.addDebugMessage("reloadExifCache end 3")
            listener()
        }
    }
}
