/*
 * Keeps an in-memory copy of MySpot rows, writing each change through mySpotDao before mirroring
 * it in mySpotList, so findMySpot and visibleSpotList need no query. Edits patch only entries
 * already cached, so the list should be loaded first.
 */
package jp.dordetia.nps.db.entity

import jp.dordetia.nps.db.MyDatabase

object EntityCache {

    var mySpotCacheLoaded = false
    val mySpotList: ArrayList<MySpot> = arrayListOf()

    fun findMySpot(mySpotId: Int): MySpot? {
        val list = mySpotList.filter { it.id == mySpotId }
        return if (list.isNotEmpty()) list[0] else null
    }

    /**
     * With force at its default of true, the list is reread on every call; only force = false
     * reuses an earlier load, and listener runs in both cases.
     */
    fun loadMySpotList(force: Boolean = true, listener: () -> Unit = {}) {
        if (!mySpotCacheLoaded || force) {
            mySpotList.clear()
            mySpotList.addAll(MyDatabase.db.mySpotDao().getAll())
            mySpotCacheLoaded = true
        }
        listener()
    }

    fun visibleSpotList(): List<MySpot> {
        return mySpotList.filter { it.visible }
    }

    fun updateMySpotVisibility(allVisibleMode: Boolean, selectedSpot: List<MySpot>) {
        // Update the database in chunks of 100 ids
        for (from in 0 until selectedSpot.size step 100) {
            // For 250 spots, to is clamped on the last pass, giving 0-100, 100-200 and 200-250;
            // every selected spot needs a non-null id, or !! throws.
            var to = from + 100
            if (to > selectedSpot.size) {
                to = selectedSpot.size
            }
            MyDatabase.db.mySpotDao().updateVisible(allVisibleMode, selectedSpot.subList(from, to).map { it.id!! })
        }
        mySpotList.filter { it in selectedSpot }.forEach {
            it.visible = allVisibleMode
        }
    }

    fun deleteMySpot(deleteMySpotList: List<MySpot>) {
        MyDatabase.db.mySpotDao().delete(deleteMySpotList)
        mySpotList.removeIf { it in deleteMySpotList }
    }

    fun deleteMySpot(deleteMySpot: MySpot) {
        MyDatabase.db.mySpotDao().delete(deleteMySpot)
        mySpotList.removeIf { ms -> deleteMySpot.id == ms.id }
    }

    fun updateMySpot(mySpot: MySpot) {
        MyDatabase.db.mySpotDao().update(mySpot)
        mySpotList.filter { it.id == mySpot.id }.forEach {
            it.update(mySpot)
        }
    }

    fun insertMySpot(mySpot: MySpot) {
        val pid = MyDatabase.db.mySpotDao().insert(mySpot)
        // The cache gets a copy carrying the generated id, and the mySpot passed in keeps its old
        // id.
        mySpotList.add(mySpot.copy(
            id = pid.toInt()
        ))
    }

    fun insertAllMySpot(mySpotList: List<MySpot>) {
        MyDatabase.db.mySpotDao().insertAll(mySpotList)
        // A bulk insert reports no ids, so the whole list is reread to pick them up.
        loadMySpotList(true)
    }

    fun deleteAllMySpot() {
        MyDatabase.db.mySpotDao().deleteAll()
        mySpotList.clear()
    }

}
