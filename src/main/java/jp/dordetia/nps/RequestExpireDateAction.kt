/*
 * Asks Billing for the expire date and, once its callback fires, logs and then runs the listener.
 */
package jp.dordetia.nps

import jp.dordetia.nps.billing.Billing

internal class RequestExpireDateAction(private val activity: SplashActivity,
                                       private val listener: () -> Unit) : () -> Unit {
    override fun invoke() {
        // The callback's argument is ignored; only its arrival matters.
        Billing.requestExpireDate { _ ->
            activity.addDebugMessage("checkSubscribe end true")
            listener()
        }
    }
}
