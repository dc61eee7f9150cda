/*
 * Holds the map screen's state as LiveData: the visible my-spots, plans and records, plus the
 * currently selected my-spot, plan, record and spot. Each loader does its lookup on a background
 * coroutine and publishes with postValue, so observers see the result later on the main thread.
 * loadRecords caches record points per record id in two maps, one for each setting of
 * PreferenceHelper.voyageRecordAccuracy, and a pool of worker threads fills them under _lock. The
 * selection loaders hold MyDatabase.lock while they read and post, and they also keep the value in
 * the matching _lastSelected field.
 */
package jp.dordetia.nps.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.helper.PreferenceHelper
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MyMapViewModel : ViewModel() {
    companion object {
        /**
         * Number of worker threads that loadRecords starts to fetch record points in parallel.
         */
        const val RECORD_CACHE_THREAD_COUNT = 10
    }

    /**
     * Guards the two record point maps and the work queue in loadRecords; in the shown code no
     * database query runs while it is held.
     */
    internal val _lock = ReentrantLock()

    /**
     * Set only by the selection loaders under MyDatabase.lock; clearSelectedSpot leaves these
     * fields unchanged.
     */
    internal var _lastSelectedMySpot: MySpot? = null
    internal var _lastSelectedPlan: Plan? = null
    internal var _lastSelectedRecord: Record? = null

    private val _mySpots by lazy { MutableLiveData<List<MySpot>>() }
    internal val _selectedMySpot by lazy { MutableLiveData<MySpot>() }
    private val _plans by lazy { MutableLiveData<List<Plan>>() }
    internal val _selectedPlan by lazy { MutableLiveData<Plan>() }
    private val _records by lazy { MutableLiveData<List<Record>>() }
    /**
     * Caches keyed by record id that persist across loadRecords calls. When voyageRecordAccuracy
     * is true, _recordPointsMap is filled from findByRecordId; when it is false,
     * _recordPointsMapWithAccuracy is filled from findByRecordIdWithAccuracy.
     */
    internal val _recordPointsMap = HashMap<Int, List<RecordPoint>>()
    internal val _recordPointsMapWithAccuracy = HashMap<Int, List<RecordPoint>>()
    internal val _selectedRecord by lazy { MutableLiveData<Record>() }
    internal val _selectedSpot by lazy { MutableLiveData<Spot>() }
    private var _lastSelectedSpot: Spot? = null

    /**
     * Read-only views of the lazy backing fields; each backing field is created on first access,
     * whether from a getter or a loader.
     */
    val mySpots: LiveData<List<MySpot>> get() = _mySpots
    val selectedMySpot: LiveData<MySpot> get() = _selectedMySpot
    val plans: LiveData<List<Plan>> get() = _plans
    val selectedPlan: LiveData<Plan> get() = _selectedPlan
    val records: LiveData<List<Record>> get() = _records
    val selectedRecord: LiveData<Record> get() = _selectedRecord
    val selectedSpot: LiveData<Spot> get() = _selectedSpot

    @OptIn(DelicateCoroutinesApi::class)
    fun loadMySpots() {
        GlobalScope.launch {
            _mySpots.postValue(EntityCache.visibleSpotList())
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun loadPlans() {
        GlobalScope.launch {
            val plans = MyDatabase.db.planDao().getAllVisible()
            _plans.postValue(plans)
        }
    }

    fun loadRecords() {
        // Each call builds a new scope, so overlapping calls run side by side and share the caches
        // only through _lock.
        CoroutineScope(Dispatchers.Default).launch {
            // Besides the in-progress record, records with a null id are filtered out, so the id!!
            // calls below cannot fail for queued records.
            val recordingId = PreferenceHelper.recordingId
            val records = MyDatabase.db.recordDao().getAllVisible().filter {
                it.id != null &&
                it.id != recordingId // 記録中は除く
            }
            // LinkedList is not thread-safe, so workers pop from it only while holding _lock.
            val recordQueue = LinkedList(records)

            // Cached points of the record now being recorded are dropped, so that the next load
            // after recording ends fetches its full point list.
            recordingId?.let {
                _lock.withLock {
                    if (_recordPointsMap.containsKey(it)) {
                        _recordPointsMap.remove(it) // 破棄
                    }
                    if (_recordPointsMapWithAccuracy.containsKey(it)) {
                        _recordPointsMapWithAccuracy.remove(it) // 破棄
                    }
                }
            }

            // Read once, so every worker and the final attach step use the same map even if the
            // preference changes during the load.
            val withAccuracy = PreferenceHelper.voyageRecordAccuracy
            // This blocks the coroutine's thread until every worker has drained the queue. For
            // example, with 25 records the 10 threads keep popping until the queue is empty, so
            // all 25 have been handled before points are attached.
            runBlocking {
                (0 until RECORD_CACHE_THREAD_COUNT).map {
                    thread {
                        while (true) {
                            val record = _lock.withLock {
                                if (recordQueue.size > 0) {
                                    recordQueue.pop()
                                } else {
                                    null
                                }
                            } ?: break
                            val id = record.id!!
                            if (withAccuracy) {
                                // The refetch is skipped when the cached list size equals
                                // count(id). For example, if 120 points are cached and the count
                                // is 120, the entry is kept; if the count is 130, the full list is
                                // reloaded and replaces it. The contains check and the size read
                                // take the lock separately.
                                if (_lock.withLock { _recordPointsMap.containsKey(id) }) {
                                    val size =
                                        _lock.withLock { _recordPointsMap[id]?.size ?: 0 }
                                    if (size == MyDatabase.db.recordPointDao().count(id)) {
                                        // すでに更新済み かつ レコードポイントに増加がない場合はスキップする
                                        continue
                                    }
                                }
                                val recordPoints = MyDatabase.db.recordPointDao().findByRecordId(id)
                                Log.d(MyMapViewModel::class.java.simpleName, "record point size: ${recordPoints.size}")
                                // recordMap に追加
                                _lock.withLock {
                                    // マップに追加する
                                    _recordPointsMap[id] = recordPoints
                                }
                            } else {
                                // The same staleness check for the other map, compared against the
                                // same count(id) query.
                                if (_lock.withLock { _recordPointsMapWithAccuracy.containsKey(id) }) {
                                    val size =
                                        _lock.withLock { _recordPointsMapWithAccuracy[id]?.size ?: 0 }
                                    if (size == MyDatabase.db.recordPointDao().count(id)) {
                                        continue
                                    }
                                }
                                val recordPoints =
                                    MyDatabase.db.recordPointDao().findByRecordIdWithAccuracy(id)
                                Log.d(MyMapViewModel::class.java.simpleName, "record point size: ${recordPoints.size}")
                                // recordMap に追加
                                _lock.withLock {
                                    // マップに追加する
                                    _recordPointsMapWithAccuracy[id] = recordPoints
                                }
                            }
                        }
                    }
                }.forEach {
                    // Joining every thread ensures the maps are complete before points are
                    // attached to the records below.
                    it.join()
                }
            }

            // record に recordPoints をセットする
            records.forEach {
                try {
                    // A record with no map entry gets an empty list. An exception is only printed,
                    // and that record is still posted without points.
                    it.recordPoints.addAll(
                        if (withAccuracy) {
                            _lock.withLock { _recordPointsMap[it.id!!] } ?: emptyList()
                        } else {
                            _lock.withLock { _recordPointsMapWithAccuracy[it.id!!] } ?: emptyList()
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Posted on every call, including when the list is empty.
            _records.postValue(records)
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun loadSelectedMySpot(selectedMySpotId: Int? = null) {
        GlobalScope.launch {
            // A null id clears the selection but leaves _lastSelectedMySpot as it was.
            if (selectedMySpotId == null) {
                _selectedMySpot.postValue(null)
                return@launch
            }
            // Lookup and post run under the database-wide lock, so they are serialised with any
            // other holder of MyDatabase.lock.
            MyDatabase.lock.withLock {
                val mySpot = EntityCache.findMySpot(selectedMySpotId)
                _lastSelectedMySpot = mySpot
                _selectedMySpot.postValue(mySpot)
            }
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun loadSelectedPlan(selectedPlanId: Int? = null) {
        GlobalScope.launch {
            if (selectedPlanId == null) {
                _selectedPlan.postValue(null)
                return@launch
            }
            MyDatabase.lock.withLock {
                val plan = MyDatabase.db.planDao().findById(selectedPlanId)
                _lastSelectedPlan = plan
                _selectedPlan.postValue(plan)
            }
        }
    }

    fun loadSelectedRecord(selectedRecordId: Int? = null) {
        CoroutineScope(Dispatchers.Default).launch {
            if (selectedRecordId == null) {
                _selectedRecord.postValue(null)
                return@launch
            }
            MyDatabase.lock.withLock {
                val record = MyDatabase.db.recordDao().findById(selectedRecordId)
                record?.let {
                    if (it.id != null) {
                        // The first point is picked with the query that matches the accuracy
                        // setting, in the same way loadRecords picks its map.
                        it.standardPoint = when (PreferenceHelper.voyageRecordAccuracy) {
                            true -> MyDatabase.db.recordPointDao().findFirst(it.id!!)
                            false -> MyDatabase.db.recordPointDao().findFirstWithAccuracy(it.id!!)
                        }
                    }
                }
                // Stays null when findById finds no record, and that null is both stored and
                // posted.
                _lastSelectedRecord = record
                _selectedRecord.postValue(record)
            }
        }
    }

    /**
     * スポット未選択状態にクリアする
     */
    fun clearSelectedSpot() {
        // Posts null to all four selection LiveData; the _lastSelected fields keep their previous
        // values.
        _selectedMySpot.postValue(null)
        _selectedPlan.postValue(null)
        _selectedRecord.postValue(null)
        _selectedSpot.postValue(null)
    }

    /**
     * 選択状態のスポットを設定またはクリアする
     */
    fun loadSelectedSpot(selectedSpot: Spot? = null) {
        // Both branches post the argument itself, so passing null clears the selected spot.
        if (selectedSpot == null) {
            _selectedSpot.postValue(null)
        } else {
            _selectedSpot.postValue(selectedSpot)
        }
    }

    /**
     * 選択状態のスポットを取得する
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun loadSelectedSpot(spotId: Int? = null) {
        // Unlike the other loaders, this one looks the spot up in MyDatabase.subDb rather than
        // MyDatabase.db.
        GlobalScope.launch {
            if (spotId == null) {
                _selectedSpot.postValue(null)
                return@launch
            }
            MyDatabase.lock.withLock {
                val spot = MyDatabase.subDb.spotDao().findById(spotId)
                _selectedSpot.postValue(spot)
            }
        }
    }

}
