/*
 * Reacts to drags of ruler markers and plan-edit markers and keeps the manager's drag state
 * current. Moving a ruler marker redraws the line between the two ruler symbols and refreshes the
 * ruler info. Moving a plan-edit marker marks the plan as edited, rebuilds the edit line source
 * and updates the info bubble for that marker's index. The start and finish callbacks set
 * _symbolDragging.
 */
package jp.dordetia.nps.map

import android.util.Log
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener

class SymbolDragListener(
    private val manager: MyMapManager,
    private val style: Style
) : OnSymbolDragListener {

    override fun onAnnotationDragStarted(annotation: Symbol) {
        Log.d(MyMapManager::class.simpleName, "drag start")
        manager._symbolDragging = true
    }

    override fun onAnnotationDrag(annotation: Symbol) {
        Log.d(MyMapManager::class.simpleName, "dragging")
        // 定規
        if (manager._rulerMarkerSymbol.contains(annotation)) {
            // Indexes 0 and 1 are read directly, so the ruler list must hold at least two symbols.
            manager._rulerLine?.setLatLngs(
                listOf(manager._rulerMarkerSymbol[0].latLng, manager._rulerMarkerSymbol[1].latLng)
            )
            manager._lineManager.update(manager._rulerLine)
            manager.updateRulerInfo(style)
        }

        // プラン編集
        if (manager._planEditMarkerSymbol.contains(annotation)) {
            manager._planEditted = true
            val pointIndex = manager._planEditMarkerSymbol.indexOf(annotation)
            manager.setPlanEditLineSource()
            manager.updatePlanInfoBubbleLayout(style, pointIndex)
        }
    }

    override fun onAnnotationDragFinished(annotation: Symbol) {
        Log.d(MyMapManager::class.simpleName, "drag end")
        manager._symbolDragging = false
        // ドラッグ終了時刻を記録する
        manager._symbolDragEndTimeMillis = System.currentTimeMillis()
    }
}
