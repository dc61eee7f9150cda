package jp.dordetia.nps

import jp.dordetia.nps.db.MyDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadPlanAndApply(planId: Int) {
    // A plan deleted meanwhile is not found, and nothing changes.
    val plan = MyDatabase.db.planDao().findById(planId) ?: return
    // The plan lookup runs on the caller's dispatcher; only the UI and map calls switch to Main.
    withContext(Dispatchers.Main) {
        togglePlanMode(true, plan)
        _myMapManager.moveCameraToPlan(plan)
        _myMapManager.reloadPlanSource(null)
    }
}
