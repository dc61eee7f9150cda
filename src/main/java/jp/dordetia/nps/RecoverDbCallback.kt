/*
 * A singleton function object that takes no arguments; invoking it does nothing.
 */
package jp.dordetia.nps

/**
 * DB復旧時の処理
 */
internal object RecoverDbCallback : () -> Unit {
    override fun invoke() {
    }
}
