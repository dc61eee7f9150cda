/*
 * Builds the spot list for the search screen on a background coroutine and publishes it through
 * spots. Saved spots come from the in-memory EntityCache, and database spots from a raw query on
 * the spot table. The genre picks the sources: MYPOINT uses saved spots only, null uses saved
 * spots plus every genre in the database, and any other genre uses that genre's database spots
 * only. With a base position, the list is posted nearest first.
 */
package jp.dordetia.nps.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.sqlite.db.SimpleSQLiteQuery
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.dto.SpotContainer
import jp.dordetia.nps.map.SpotGenre
import jp.dordetia.nps.util.MapLocation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SpotSearchViewModel : ViewModel() {
    /**
     * Written only with postValue from the coroutine; callers observe it through spots.
     */
    private val mSpots: MutableLiveData<List<SpotContainer>> by lazy {
        MutableLiveData<List<SpotContainer>>()
    }

    val spots: LiveData<List<SpotContainer>>
        get() = mSpots

    /**
     * Each call starts its own coroutine, so overlapping calls can finish in any order, and the
     * last post wins.
     */
    fun loadSpots(genre: SpotGenre?, searchText: String, baseLatLng: LatLng?) {
        Log.d(SpotSearchViewModel::class.simpleName, "loadSpots")
        GlobalScope.launch {
            val containers: List<SpotContainer>
            if (genre == SpotGenre.MYPOINT) {
                // toList copies the cache, so filtering never changes EntityCache.mySpotList.
                var list = EntityCache.mySpotList.toList()
                if (!searchText.isEmpty()) {
                    // For saved spots the search text is a regular expression (or literal text when
                    // it is not a valid pattern) matched anywhere in the name, unlike the substring
                    // LIKE used for database spots.
                    val re = try { Regex(searchText) } catch (e: IllegalArgumentException) { Regex.fromLiteral(searchText) }
                    list = list.filter { re.containsMatchIn(it.name) }
                }
                containers = list.map { SpotContainer(it) }
                if (baseLatLng != null) {
                    for (container in containers) {
                        container.distance = MapLocation.distanceBetween(baseLatLng, container.mySpot!!.latLng())
                    }
                    // sortedBy returns a new list and leaves containers unsorted; every element
                    // got a distance above, so the !! holds.
                    containers.sortedBy { it.distance!!.distance }.let {
                        mSpots.postValue(it)
                    }
                } else {
                    mSpots.postValue(containers)
                }
            } else {
                val newList = mutableListOf<SpotContainer>()
                if (genre == null) {
                    var list = EntityCache.mySpotList.toList()
                    if (!searchText.isEmpty()) {
                        val re = try { Regex(searchText) } catch (e: IllegalArgumentException) { Regex.fromLiteral(searchText) }
                        list = list.filter { re.containsMatchIn(it.name) }
                    }
                    newList.addAll(list.map { SpotContainer(it) })
                }
                // With no genre, the IN list names every SpotGenre value; if the values were 1, 2
                // and 3 it reads genreId in (1,2,3).
                var query = if (genre != null) " genreId = ${genre.value}" else " genreId in (${SpotGenre.values().map { it.value }.joinToString(",")})"
                // The search text is passed as a bound argument, not spliced into the SQL
                val bindArgs = mutableListOf<Any?>()
                if (!searchText.isEmpty()) {
                    // query always holds a genre condition at this point, so the name condition is
                    // always joined with and, and the plain select below is never used.
                    if (!query.isEmpty()) query += " and "
                    query += " name like ?"
                    // Wildcards on both sides make LIKE a substring match, so bay becomes %bay%.
                    bindArgs.add("%$searchText%")
                }

                val spotQuery = SimpleSQLiteQuery(
                        if (!query.isEmpty())
                            "select * from spot where $query"
                        else
                            "select * from spot",
                        bindArgs.toTypedArray()
                )
                newList.addAll(MyDatabase.subDb.spotDao().getAll(spotQuery)
                        .map { SpotContainer(it) })
                if (baseLatLng != null) {
                    for (container in newList) {
                        // Saved spots and database spots keep their position in different fields,
                        // so each container kind is measured separately.
                        if (container.isMySpot) {
                            container.distance = MapLocation.distanceBetween(baseLatLng, container.mySpot!!.latLng())
                        } else {
                            container.distance = MapLocation.distanceBetween(baseLatLng, container.spot!!.latLng)
                        }
                    }
                    newList.sortedBy { it.distance!!.distance }.let {
                        mSpots.postValue(it)
                    }
                } else {
                    mSpots.postValue(newList)
                }
            }
        }
    }
}
