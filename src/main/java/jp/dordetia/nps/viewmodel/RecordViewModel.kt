/*
 * Builds a record-list query from optional search text and ordering, runs it on a background
 * coroutine and posts the result to records. When a previous list is supplied, selection flags
 * carry over to matching ids in the new list. The record whose id equals
 * PreferenceHelper.recordingId is removed before posting.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.sqlite.db.SimpleSQLiteQuery
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.helper.PreferenceHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecordViewModel : ViewModel() {

    internal val mRecords: MutableLiveData<List<Record>> by lazy { MutableLiveData<List<Record>>() }

    val records: LiveData<List<Record>>
        get() = mRecords

    fun loadRecords(orderBy: String? = null, searchText: String? = null, oldRecordList: List<Record>? = null) {
        GlobalScope.launch {
            val oldList = oldRecordList?.toList()
            var query = "select * from record"
            var queryArgs: Array<Any>? = null
            if (searchText != null && searchText.isNotEmpty()) {
                // Search text is passed as bind arguments
                query = "select * from record where name like ? or memo like ?"
                // With searchText "ab", both arguments become "%ab%", so a record matches when
                // "ab" appears anywhere in its name or memo.
                queryArgs = arrayOf("%${searchText}%", "%${searchText}%")
            }
            if (orderBy != null) {
                // orderBy is appended as raw SQL text after any where clause; for example, "name
                // asc" produces "... order by name asc".
                query += " order by $orderBy"
            }
            val list = MyDatabase.db.recordDao().getAll(SimpleSQLiteQuery(query, queryArgs))
            if (oldRecordList != null) {
                list.forEach { record ->
                    run {
                        /**
                         * Each new record is matched by id against the old list; a record with no
                         * old match keeps the selected value it was loaded with.
                         */
                        val oldRecord = oldList?.firstOrNull { it.id == record.id }
                        if (oldRecord != null) {
                            record.selected = oldRecord.selected
                        }
                    }
                }
            }
            // Leaves out the record whose id matches PreferenceHelper.recordingId.
            mRecords.postValue(list.filter {
                it.id != PreferenceHelper.recordingId
            })
        }
    }
}
