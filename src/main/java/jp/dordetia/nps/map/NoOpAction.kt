/*
 * A no-argument callback whose invoke does nothing, usable as a default.
 */
package jp.dordetia.nps.map

/**
 * savePlan の既定リスナー。何もしない。
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
