/*
 * Holds the backup list and a summary of the visible records as LiveData for the screen to
 * observe. Each load method does its work in a coroutine on GlobalScope and publishes with
 * postValue, so the result arrives later. Until a load has finished, an observer sees no value.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.dto.BackupListItem
import jp.dordetia.nps.dto.RecordSummary
import jp.dordetia.nps.util.BackupUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BackupViewModel : ViewModel() {
    private val mBackup : MutableLiveData<List<BackupListItem>> by lazy {
        MutableLiveData<List<BackupListItem>>()
    }
    val backups : LiveData<List<BackupListItem>>
        get() = mBackup

    private val mRecordSummary : MutableLiveData<RecordSummary> by lazy {
        MutableLiveData<RecordSummary>()
    }
    val recordSummary : LiveData<RecordSummary>
        get() = mRecordSummary

    fun loadBackups() {
        GlobalScope.launch {
            // Each backup directory returned by BackupUtil becomes one BackupListItem, in the same
            // order.
            val backups = BackupUtil.backupDirs(MyApplication.applicationContext()).map { BackupListItem.newInstance(it) }.toList()
            mBackup.postValue( backups )
        }
    }

    fun loadRecordSummary() {
        GlobalScope.launch {
            val list = MyDatabase.db.recordDao().getAllVisible()
            // Runs one count query per visible record and adds the results. An empty list gives 0,
            // and every record id must be non-null.
            val pointCount = list.map { MyDatabase.db.recordPointDao().count(it.id!!) }.sum()
            mRecordSummary.postValue( RecordSummary(list.size, pointCount) )
        }
    }

}
