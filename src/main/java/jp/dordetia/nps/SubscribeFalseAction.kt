/*
 * Callable that logs the false outcome of the subscription check, then runs the given listener.
 */
package jp.dordetia.nps

internal class SubscribeFalseAction(private val activity: SplashActivity,
                                    private val listener: () -> Unit) : () -> Unit {
    override fun invoke() {
        activity.addDebugMessage("checkSubscribe end false")
        listener()
    }
}
