/*
 * Supplies the marintik route list as LiveData, either from the local Room database or by
 * downloading a JSON index over OkHttp. When a download succeeded less than 24 hours ago in this
 * process, the database copy is posted and no request is made. Otherwise the index is fetched, and
 * the first group whose groupID is "marintik" is parsed into Marintik and MarintikGpx rows. The
 * old isNew flags are carried over by comparing against the stored rows, the tables are replaced
 * in one transaction, and the group texts go into PreferenceHelper. Network or parse failures fall
 * back to whatever the database holds.
 */
package jp.dordetia.nps.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.IOException
import java.util.Calendar
import java.util.Date
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Marintik
import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.helper.PreferenceHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

class MarintikViewModel : ViewModel() {
    companion object {
        /**
         * Held in the companion object, so every instance in the process shares one timestamp, and
         * it is lost when the process restarts. It is set only after a successful parse and save,
         * and reset to null once it is older than 24 hours.
         */
        private var _lastRequestDate: Date? = null
    }

    /**
     * Created lazily and only written with postValue, because every write happens on a coroutine
     * or OkHttp background thread.
     */
    private val _marintiks: MutableLiveData<List<Marintik>> by lazy {
        MutableLiveData<List<Marintik>>()
    }

    val marintiks: LiveData<List<Marintik>>
        get() = _marintiks

    /**
     * downloadErrorListener runs only when the request fails and the database holds no routes. It
     * is invoked on OkHttp's callback thread, not the main thread.
     */
    fun loadMarintiks(downloadErrorListener: () -> Unit = {}) {
        // With no dispatcher given, the body runs on the default background dispatcher, so the DAO
        // calls below stay off the main thread.
        GlobalScope.launch {
            Log.d(MarintikViewModel::class.simpleName, "loadMarintics")
            // The mutable companion property is copied into a local val so it can be smart-cast to
            // non-null and cannot change between the check and the comparison.
            val lastRequestDate = _lastRequestDate
            if (lastRequestDate != null) {
                // lastRequestDateが24時間以内に設定されている場合はDBから読み込む
                val now = Calendar.getInstance()
                // Example: if it is now 10:00 on day 2, the cutoff becomes 10:00 on day 1. A last
                // request at 15:00 on day 1 is later than that, so the cache is used. A request
                // exactly 24 hours old fails the strict comparison and triggers a download.
                now.add(Calendar.HOUR_OF_DAY, -24)
                if (now.time.time < lastRequestDate.time) {
                    _marintiks.postValue(MyDatabase.subDb.marintikDao().getAll())
                    Log.d(MarintikViewModel::class.simpleName, "use cache")
                    // Ends only the coroutine, so the HTTP request below is skipped.
                    return@launch
                } else {
                    // 24時間以上なら、downloadを試みる為、lastRequestDateをnullにする
                    _lastRequestDate = null
                }
            }

            // httpで取得してDBに保存・DBから取得したデータと比較してnewフラグを設定する
            val okHttpClient: OkHttpClient = OkHttpClient()
            // The request URL is built by formatting the file name into the download path.
            val request: Request =
                Request.Builder()
                    .url(String.format("https://routes.example/gpxdl/%s", "data.json"))
                    .build()
            // enqueue returns at once and the coroutine finishes; the result arrives later in one
            // of the two callbacks on an OkHttp thread.
            okHttpClient.newCall(request)
                .enqueue(object : Callback {
                    // Reached when no response was received at all. _lastRequestDate stays null,
                    // so the next call tries the download again.
                    override fun onFailure(call: Call, e: IOException) {
                        // NOT internet connection
                        val marintics = MyDatabase.subDb.marintikDao().getAll()
                        // With an empty database nothing is posted, so observers keep their
                        // previous value and only the listener reacts.
                        if (marintics.isEmpty()) {
                            downloadErrorListener()
                        } else {
                            // when marintics has values
                            _marintiks.postValue(marintics)
                        }
                        Log.d(MarintikViewModel::class.simpleName, "failure use cache")
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // Internet connected
                        if (response.body != null) {
                            // string() reads and consumes the whole body, so it can be read only
                            // once. The status code is not checked, so a non-JSON error body makes
                            // JSONArray throw and ends in the catch below.
                            val json = response.body?.string()
                            // The try covers the database reads and writes as well as the parsing.
                            // Any failure there leads to the same cache fallback.
                            try {
                                // compare old data and new data
                                val oldMarintics = MyDatabase.subDb.marintikDao().getAll()
                                // recalculate marintics & marintikGpxes
                                val jsonArray = JSONArray(json)
                                val contentsCount = jsonArray.length()
                                // If the array is empty or no group has groupID "marintik", the
                                // method ends without posting, and _lastRequestDate stays null.
                                if (contentsCount > 0) {
                                    for (i in 0 until contentsCount) {
                                        val groupObject = jsonArray.getJSONObject(i)
                                        // Only the first matching group is used, because the
                                        // return after saving leaves the loop.
                                        if (groupObject.has("groupID") && groupObject.getString("groupID") == "marintik") {
                                            // save data to marintiks or marintikGpxes
                                            var title: String? = null
                                            var description: String? = null
                                            var url: String? = null
                                            if (groupObject.has("title")) {
                                                title = groupObject.getString("title")
                                            }
                                            if (groupObject.has("description")) {
                                                description = groupObject.getString("description")
                                            }
                                            if (groupObject.has("url")) {
                                                url = groupObject.getString("url")
                                            }
                                            // The route and GPX lists are built fresh for the
                                            // matching group and fully replace the stored tables.
                                            val recalMarintics = arrayListOf<Marintik>()
                                            val marintikGpxes = arrayListOf<MarintikGpx>()
                                            if (groupObject.has("routes")) {
                                                val routeArray = groupObject.getJSONArray("routes")
                                                val routeCount = routeArray.length()
                                                if (routeCount > 0) {
                                                    for (j in 0 until routeCount) {
                                                        val routeObject = routeArray.getJSONObject(j)
                                                        //  marintiks
                                                        val id: Int = routeObject.getString("routeID").toInt()
                                                        // Absent keys leave the title empty and the other
                                                        // fields null, so a route with only a routeID is
                                                        // still stored.
                                                        var title: String = ""
                                                        var description: String? = null
                                                        var image: String? = null
                                                        var imagehash: String? = null
                                                        var url: String? = null
                                                        var hash: String? = null
                                                        if (routeObject.has("title")) {
                                                            title = routeObject.getString("title")
                                                        }
                                                        if (routeObject.has("description")) {
                                                            description =
                                                                routeObject.getString("description")
                                                        }
                                                        if (routeObject.has("image")) {
                                                            image = routeObject.getString("image")
                                                        }
                                                        if (routeObject.has("imagehash")) {
                                                            imagehash =
                                                                routeObject.getString("imagehash")
                                                        }
                                                        if (routeObject.has("url")) {
                                                            url = routeObject.getString("url")
                                                        }
                                                        if (routeObject.has("hash")) {
                                                            hash = routeObject.getString("hash")
                                                        }
                                                        // isNew is not passed to the constructor. It keeps
                                                        // the entity's default unless the checks below
                                                        // overwrite it.
                                                        val marintik = Marintik(
                                                            id,
                                                            title,
                                                            description,
                                                            image,
                                                            imagehash,
                                                            url,
                                                            hash
                                                        )
                                                        // Marintik#idをキーに、ローカルDBのMarintikListに一致するオブジェクトがあればisNewを検証→ある時だけnewフラグを設定する
                                                        val oldMarintik: Marintik? =
                                                            oldMarintics.firstOrNull{ it.id == marintik.id }
                                                        // Rows are matched to the stored list by id. For
                                                        // example, a stored row with hash "a" and isNew
                                                        // false, downloaded again with hash "a", stays not
                                                        // new. If the download has hash "b" instead, the row
                                                        // keeps the entity default.
                                                        if (oldMarintik != null) {
                                                            Log.d(MarintikViewModel::class.simpleName, "found same marintik")
                                                            // Without a hash there is nothing to compare, so the
                                                            // stored flag is copied as-is.
                                                            if (marintik.hash == null) {
                                                                marintik.isNew = oldMarintik.isNew
                                                            } else {
                                                                if (oldMarintik.hash == marintik.hash) {
                                                                    // This only ever clears the flag. A route that was
                                                                    // still new, or whose hash changed, keeps the
                                                                    // default.
                                                                    if (!oldMarintik.isNew) {
                                                                        marintik.isNew = false
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // データがない場合もnewフラグ設定
                                                            if (marintik.hash == null) {
                                                                // A route that was not stored before and has no hash
                                                                // is marked not new. A route that was not stored
                                                                // before but has a hash keeps the default.
                                                                marintik.isNew = false
                                                            }
                                                        }
                                                        // The route is added whether or not it has any gpx
                                                        // entries.
                                                        recalMarintics.add(marintik)
                                                        //  marintikGpxes
                                                        if (routeObject.has("gpx")) {
                                                            val gpxArray =
                                                                routeObject.getJSONArray("gpx")
                                                            val gpxCount = gpxArray.length()
                                                            if (gpxCount > 0) {
                                                                for (k in 0 until gpxCount) {
                                                                    val gpxObject =
                                                                        gpxArray.getJSONObject(k)

                                                                    // Each GPX row is linked to its route through the id
                                                                    // parsed above.
                                                                    val routeId: Int = marintik.id!!
                                                                    // A missing or non-numeric gpx id throws and aborts
                                                                    // the download, just like a bad routeID.
                                                                    val gpxId: Int = gpxObject.getString("id").toInt()
                                                                    var gpxTitle: String? = null
                                                                    var filename: String? = null
                                                                    var gpxHash: String? = null
                                                                    if (gpxObject.has("title")) {
                                                                        gpxTitle =
                                                                            gpxObject.getString("title")
                                                                    }
                                                                    if (gpxObject.has("filename")) {
                                                                        filename =
                                                                            gpxObject.getString("filename")
                                                                    }
                                                                    if (gpxObject.has("gpxhash")) {
                                                                        gpxHash =
                                                                            gpxObject.getString("gpxhash")
                                                                    }
                                                                    // The first constructor argument is left null. The
                                                                    // route and gpx ids from the JSON are passed
                                                                    // separately.
                                                                    val marintikGpx =
                                                                        MarintikGpx(
                                                                            null,
                                                                            routeId,
                                                                            gpxId,
                                                                            gpxTitle,
                                                                            filename,
                                                                            gpxHash
                                                                        )
                                                                    marintikGpxes.add(marintikGpx)
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // まとめて挿入して、最後にpostValue
                                            MyDatabase.subDb.runInTransaction {
                                                // delete existing data
                                                MyDatabase.subDb.marintikDao().deleteAll()

                                                // inserts records
                                                MyDatabase.subDb.marintikDao()
                                                    .insertAll(recalMarintics)
                                                MyDatabase.subDb.marintikGpxDao()
                                                    .insertAll(marintikGpxes)
                                                PreferenceHelper.Marintik.title = title
                                                PreferenceHelper.Marintik.description = description
                                                PreferenceHelper.Marintik.url = url

                                                // finally, the update livedata
                                                _marintiks.postValue(recalMarintics)
                                            }

                                            // last update date
                                            _lastRequestDate = Date()

                                            // Returns from onResponse, ending the group loop after
                                            // the first match.
                                            return
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Any parse, number or database error lands here. The stored rows
                                // are posted, and _lastRequestDate stays null so the next call
                                // retries.
                                e.printStackTrace()
                                _marintiks.postValue(MyDatabase.subDb.marintikDao().getAll())
                                Log.d(MarintikViewModel::class.simpleName, "exception use cache")
                            }
                        } else {
                            // Unlike the other fallbacks, a response without a body clears the
                            // stored routes and group texts and posts an empty list.
                            MyDatabase.subDb.marintikDao().deleteAll()
                            PreferenceHelper.Marintik.title = null
                            PreferenceHelper.Marintik.description = null
                            PreferenceHelper.Marintik.url = null
                            _marintiks.postValue(listOf<Marintik>())
                            Log.d(MarintikViewModel::class.simpleName, "data error use cache")
                        }
                    }
                })
        }
    }
}
