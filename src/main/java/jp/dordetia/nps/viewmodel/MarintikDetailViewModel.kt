/*
 * Loads the GPX records stored for one marintik route from the local database on a background
 * coroutine and exposes them to observers as read-only LiveData.
 */
package jp.dordetia.nps.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.db.entity.MarintikGpx
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MarintikDetailViewModel : ViewModel() {
    private val _marintikGpxes: MutableLiveData<List<MarintikGpx>> by lazy {
        MutableLiveData<List<MarintikGpx>>()
    }

    val marintikGpxes: LiveData<List<MarintikGpx>>
        get() = _marintikGpxes

    fun loadMarintiGpxes(marintik: Marintik) {
        GlobalScope.launch {
            // The route must already carry an id; a null id makes the !! throw inside the
            // coroutine, and nothing is posted.
            _marintikGpxes.postValue(MyDatabase.subDb.marintikGpxDao().findByRouteId(marintik.id!!))
        }
    }
}
