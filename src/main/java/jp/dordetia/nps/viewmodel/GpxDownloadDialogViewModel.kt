/*
 * Prepares the GPX data for a marintik route in the download dialog. loadMarintiGpxes runs in a
 * coroutine on GlobalScope and looks up the route's GPX rows. It then downloads their files and
 * posts the file map. After that it analyses each file and posts the summed counts, so observers
 * get the map before the counts.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File
import java.io.IOException
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.util.GpxUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GpxDownloadDialogViewModel : ViewModel() {
    /**
     * This field is internal rather than private, so code elsewhere in the module can post to it
     * directly.
     */
    internal val _marintikGpxItemCounts : MutableLiveData<Triple<Int, Int, Int>> by lazy {
        MutableLiveData()
    }

    internal val _marintikGpxFileMap : MutableLiveData<Map<MarintikGpx, File>> by lazy {
        MutableLiveData()
    }

    val marintikGpxItemCounts : LiveData<Triple<Int, Int, Int>>
    get() = this._marintikGpxItemCounts

    val marintikGpxFileMap : LiveData<Map<MarintikGpx, File>>
        get() = this._marintikGpxFileMap

    /**
     * The listener runs on the coroutine's background thread, not the main thread, and defaults to
     * doing nothing. The route id must be non-null.
     */
    fun loadMarintiGpxes(marintik: Marintik, downloadErrorListener: () -> Unit = {}) {
        GlobalScope.launch {
            val marintikGpxes = MyDatabase.subDb.marintikGpxDao().findByRouteId( marintik.id!! )
            val fileMap = try {
                GpxUtil.downloadMarintikGpxFiles( MyApplication.applicationContext(), marintikGpxes )
            } catch (e: IOException) {
                // 読み込みエラーを通知
                downloadErrorListener()
                // After a download failure nothing is posted, so both LiveData keep their earlier
                // values.
                return@launch
            }
            _marintikGpxFileMap.postValue( fileMap )

            // sum up the item counts of all downloaded files
            val counts = fileMap.values.fold(Triple<Int, Int, Int>(0, 0, 0), {summed, nextFile ->
                val count = GpxUtil.analyzeCacheGpx(MyApplication.applicationContext(), nextFile)
                // Each position of the three counts is summed on its own. For example, (1, 2, 0)
                // and (3, 0, 1) give (4, 2, 1), and an empty map gives (0, 0, 0).
                Triple(summed.first + count.first, summed.second + count.second, summed.third + count.third)
            })
            _marintikGpxItemCounts.postValue( counts )
        }
    }

}
