/*
 * A singleton function object that takes no arguments; invoking it does nothing.
 */
package jp.dordetia.nps

/**
 * DB読み込み完了時の処理
 */
internal object LoadDbDataCallback : () -> Unit {
    override fun invoke() {
    }
}
