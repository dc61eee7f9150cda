/*
 * Forwards ruler layer visibility changes to the manager's listener.
 */
package jp.dordetia.nps.map

internal class RulerLayerToggle(private val manager: MyMapManager) : (Boolean) -> Unit {
    override fun invoke(showing: Boolean) {
        manager.listener.onChangeRulerLayer(showing)
    }
}
