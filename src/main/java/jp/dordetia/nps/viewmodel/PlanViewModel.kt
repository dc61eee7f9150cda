/*
 * Loads plans from the database on a background coroutine, filtered by name or memo and ordered by
 * the caller's clause. Each plan's selected flag is restored from a previous list by id, and the
 * result is posted to a LiveData.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.sqlite.db.SimpleSQLiteQuery
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlanViewModel : ViewModel() {
    private val mPlans by lazy { MutableLiveData<List<Plan>>() }
    val plans :LiveData<List<Plan>> get() = mPlans

    fun loadPlans(orderBy:String? = null, searchText:String? = null, oldPlanList: List<Plan>? = null){
        GlobalScope.launch {
            var str = "select * from plan"
            var args: Array<Any>? = null
            if(!searchText.isNullOrEmpty()) {
                str += " where name like ? or memo like ?"
                // Wraps the text in % wildcards, so "park" matches any name or memo containing it.
                args = arrayOf("%$searchText%", "%$searchText%")
            }
            // The orderBy text goes straight into the SQL and is not bound, so it must be a valid
            // clause such as "name asc".
            str = if(orderBy != null) "$str order by $orderBy" else str

            val list = MyDatabase.db.planDao().getAll(SimpleSQLiteQuery(str, args))

            // Carry over the selection state from the previously shown list
            if(oldPlanList != null) {
                for (plan in list) {
                    val o = oldPlanList.firstOrNull { it.id == plan.id }
                    if (o != null) {
                        plan.selected = o.selected
                    }
                }
            }
            mPlans.postValue(list)
        }
    }
}
