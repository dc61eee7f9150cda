/*
 * Ruler layer toggle callback that takes the new enabled state and ignores it.
 */
package jp.dordetia.nps.map

object RulerLayerToggleCallback : (Boolean) -> Unit {
    // 切り替え後に行う処理は無い
    override fun invoke(enabled: Boolean) {
    }
}
