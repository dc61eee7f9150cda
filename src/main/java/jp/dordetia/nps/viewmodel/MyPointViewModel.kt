/*
 * Builds the list of my spots for display, all in a background coroutine. It filters the cached
 * spot list by a name pattern, sorts it by one of three keys, copies each spot's selected flag
 * from a previous list by id, and then posts the result to a LiveData that observers read.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyPointViewModel : ViewModel() {
    private val mSpots by lazy { MutableLiveData<List<MySpot>>() }
    val spots :LiveData<List<MySpot>> get() = mSpots

    fun loadSpots(sortType:Int, sortDesc:Boolean, searchText:String? = null, oldMySpotList: List<MySpot>? = null){
        GlobalScope.launch {
            // Copies the caller's list when the coroutine runs, so later lookups read that
            // snapshot.
            val old = oldMySpotList?.toList()
            var list = if(searchText.isNullOrEmpty()){
                EntityCache.mySpotList
            } else {
                // The search text is a regular expression; text that is not a valid pattern is
                // matched literally. A spot is kept if its name matches it anywhere.
                val regex = try {
                    Regex(searchText)
                } catch (e: IllegalArgumentException) {
                    Regex(Regex.escape(searchText))
                }
                EntityCache.mySpotList.filter { regex.containsMatchIn(it.name) }
            }
            // Sort type 1 sorts by name, 2 by icon and then color, and 3 by creation time. Any
            // other value keeps the cached or filtered order. The sorts are stable, so ties keep
            // their earlier order.
            when(sortType){
                1 -> list = if (sortDesc) list.sortedWith(compareByDescending { it.name }) else list.sortedWith(compareBy { it.name })
                2 -> list = if (sortDesc) list.sortedWith(compareByDescending<MySpot> { it.icon }.thenByDescending { it.color }) else list.sortedWith(compareBy({ it.icon }, { it.color }))
                3 -> list = if (sortDesc) list.sortedWith(compareByDescending { it.createdAt }) else list.sortedWith(compareBy { it.createdAt })
            }

            // Carry over the selection state from the previously shown list
            if(old != null) {
                for (spot in list) {
                    // Filtering and sorting do not copy elements. The flag is therefore written
                    // onto the same objects held in EntityCache.mySpotList.
                    val o = old.firstOrNull { it.id == spot.id }
                    if (o != null) {
                        spot.selected = o.selected
                    }
                }
            }
            // postValue delivers on the main thread. If two loads post before delivery, observers
            // see only the latest list.
            mSpots.postValue(list)
        }
    }

    private fun orderByStr(sortType:Int, sortDesc:Boolean): String? = when(sortType){
        1 -> if (sortDesc) "name desc" else "name asc"
        2 -> if (sortDesc) "icon desc, color desc" else "icon asc, color asc"
        3 -> if (sortDesc) "createdAt desc" else "createdAt asc"
        else -> null
    }
}
