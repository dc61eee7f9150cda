/*
 * Sends a breadcrumb message to Crashlytics and, when given a throwable, records it as a non-fatal
 * exception.
 */
package jp.dordetia.nps.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLog {
    companion object {
        fun log(str: String, e: Throwable?) {
            FirebaseCrashlytics.getInstance().log(str)
            e?.let {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        }
    }
}
