package jp.dordetia.nps

/** State kept for the life of the process only. */
object GlobalVars {
    /** Set by the registration dialog's "don't show" button: the dialog isn't offered again. */
    var notShowPremiumRegistDialog = false
}
