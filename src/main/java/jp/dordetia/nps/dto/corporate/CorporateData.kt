package jp.dordetia.nps.dto.corporate

/**
 * Whether the last automatic corporate login failed to reach the server. It is kept for this run
 * of the app only.
 */
object CorporateData {
    @Volatile
    var corporateLastAutoLoginFailure: Boolean = false
        private set

    /**
     * Stores the flag, then runs the block, both under one lock so that concurrent replies don't
     * interleave.
     */
    @Synchronized
    fun setCorporateLastAutoLoginFailureWith(failure: Boolean, block: () -> Unit) {
        corporateLastAutoLoginFailure = failure
        block()
    }
}
