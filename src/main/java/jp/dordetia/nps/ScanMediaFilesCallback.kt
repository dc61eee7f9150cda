/*
 * A singleton function object that takes no arguments; invoking it does nothing.
 */
package jp.dordetia.nps

/**
 * メディアファイルスキャン完了後の処理
 */
internal object ScanMediaFilesCallback : () -> Unit {
    override fun invoke() {
    }
}
