/*
 * A singleton function object that takes no arguments; invoking it does nothing.
 */
package jp.dordetia.nps

/**
 * Exif情報キャッシュ更新後の処理
 */
internal object ReloadExifCacheCallback : () -> Unit {
    override fun invoke() {
    }
}
