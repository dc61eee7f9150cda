/*
 * Looks up the tide point for a map position by calling a web endpoint through OkHttp, then posts
 * the parsed code and name as a Tide through the tide LiveData. The request is enqueued, so the
 * result arrives later on an OkHttp thread, which is why postValue is used.
 */
package jp.dordetia.nps.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.dto.Tide
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

class TideViewModel : ViewModel() {
    private val mTide: MutableLiveData<Tide> by lazy {
        MutableLiveData<Tide>()
    }

    val tide: LiveData<Tide>
        get() = mTide

    fun loadTide(latlng: LatLng) {
        // A new client is built on every call.
        val client = OkHttpClient()
        // Locale.US keeps a dot as the decimal separator on any device locale; %f gives six
        // decimals, so 35.5 becomes 35.500000.
        val request = Request.Builder()
                .url("https://tide.example/tide/getpoints.php?lat=%f&lon=%f".format(
                        Locale.US,
                        latlng.latitude,
                        latlng.longitude
                ))
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (response.body != null) {
                    try {
                        // Expects a tidepoints object with string fields code and name; a parse
                        // error or missing key is caught below and only logged, leaving tide
                        // unchanged.
                        val json = JSONObject(response.body?.string()!!)
                        val code = json.getJSONObject("tidepoints").getString("code")
                        val name = json.getJSONObject("tidepoints").getString("name")
                        Log.d(TideViewModel::class.simpleName, code)
                        mTide.postValue(Tide(code, name, latlng))
                    } catch (e: Exception) {
                        Log.e(TideViewModel::class.simpleName, "json error")
                    }

                }
            }
            // Network failures post nothing, so observers get no update.
            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

}
