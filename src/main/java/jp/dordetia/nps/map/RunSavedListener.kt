package jp.dordetia.nps.map

/**
 * 保存完了通知 savedListener を呼び出すためのヘルパ。
 */
internal inline fun (() -> Unit).runSavedListener() {
    // Inlined, so the listener runs at once on the caller's thread.
    this.invoke()
}
