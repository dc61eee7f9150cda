/*
 * A singleton function object that takes a nullable message; invoking it does nothing with it.
 */
package jp.dordetia.nps

/**
 * バックアップ完了後の処理
 */
internal object RegularBackupCallback : (String?) -> Unit {
    override fun invoke(message: String?) {
    }
}
