package jp.dordetia.nps

/**
 * Which flavour of the app this build is. This build is the NPS flavour (package jp.dordetia.nps),
 * released through the store.
 */
class MyEnvironment {
    companion object {
        fun isNps(): Boolean = true

        fun isKaichouzu(): Boolean = false

        /** AIS (ship positions) is offered in this flavour. */
        val enableAis: Boolean = true

        /** A store release build, which restarts the app after a restore. */
        val isPlayREL: Boolean = BuildConfig.BUILD_TYPE == "release"

        /** Not a build handed to outside parties. */
        val forRelevantParties: Boolean = false
    }
}
