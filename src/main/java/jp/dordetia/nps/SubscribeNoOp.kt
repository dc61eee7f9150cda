/*
 * Stateless singleton callable whose invocation does nothing; one shared instance serves all
 * callers.
 */
package jp.dordetia.nps

internal object SubscribeNoOp : () -> Unit {
    override fun invoke() {
    }
}
