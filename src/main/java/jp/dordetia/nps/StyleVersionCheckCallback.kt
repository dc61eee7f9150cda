/*
 * A singleton function object that takes no arguments; invoking it does nothing.
 */
package jp.dordetia.nps

/**
 * スタイル処理完了後の処理
 */
internal object StyleVersionCheckCallback : () -> Unit {
    override fun invoke() {
    }
}
