/*
 * Loads one record and its points from the database on background coroutines and exposes them to
 * observers as read-only LiveData. The two load calls are independent: each query runs off the
 * main thread, and its result reaches observers only once it finishes, so record and recordPoints
 * may arrive in either order.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecordDetailViewModel : ViewModel() {
    internal val mRecord: MutableLiveData<Record> by lazy { MutableLiveData<Record>() }
    internal val mRecordPoints: MutableLiveData<List<RecordPoint>> by lazy { MutableLiveData<List<RecordPoint>>() }

    val record: LiveData<Record>
        get() = mRecord

    val recordPoints: LiveData<List<RecordPoint>>
        get() = mRecordPoints

    fun loadRecord(recordId: Int) {
        GlobalScope.launch {
            val record = MyDatabase.db.recordDao().findById(recordId)
            // postValue is used because this runs off the main thread; the value is delivered to
            // observers on the main thread later.
            mRecord.postValue(record)
        }
    }

    fun loadRecordPoints(recordId: Int) {
        GlobalScope.launch {
            val recordPoints = MyDatabase.db.recordPointDao().findByRecordId(recordId)
            mRecordPoints.postValue(recordPoints)
        }
    }
}
