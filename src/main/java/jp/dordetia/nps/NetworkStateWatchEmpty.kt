/*
 * A shared no-op function object for wherever a () -> Unit callback is required.
 */
package jp.dordetia.nps

object NetworkStateWatchEmpty: () -> Unit {
    override fun invoke() {
        // nop
    }
}
