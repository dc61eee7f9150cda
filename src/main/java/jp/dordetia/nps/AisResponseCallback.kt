/*
 * Turns the result of an asynchronous OkHttp AIS request into map and label updates on
 * MainActivity. OkHttp calls back off the main thread, so each UI change is posted through
 * CoroutineScope(Dispatchers.Main), while _lastAisServiceTime is written directly. Request
 * failure, a null body and JSON errors each show a different error string, and nextWatch(true)
 * then sets up the next fetch.
 */
package jp.dordetia.nps

import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * AIS API のコールバック。成功 / 失敗いずれも最後に `nextWatch(true)` で次回取得を設定する。
 */
class AisResponseCallback(
    private val activity: MainActivity,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.contentMainBinding.aisText.text = activity.getString(R.string.info_ais, activity.getString(R.string.ais_network_error))
            activity.addDebugMessage("ais request failure")
        }
        // Runs on the OkHttp thread straight after launch, so it can execute before the label
        // update above.
        activity.nextWatch(true)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.body != null) {
            try {
                val jsonBody = response.body!!.string()
                val json = JSONObject(jsonBody)
                // Without serviceTime the body is only logged: map and label stay unchanged and no
                // error is shown.
                if (json.has("serviceTime")) {
                    val serviceTime = json.getInt("serviceTime")
                    val aisData = json.getJSONArray("data")
                    // Converts seconds to milliseconds in Long arithmetic, so large values do not
                    // overflow Int; for example 90 becomes 90000.
                    activity._lastAisServiceTime = Date(serviceTime * 1000L)
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.addDebugMessage("ais update map")
                        activity._myMapManager.updateAis(aisData)
                        activity.contentMainBinding.aisText.text = activity.getString(R.string.info_ais, SimpleDateFormat("HH:mm:ss").format(activity._lastAisServiceTime))
                    }
                }
                Log.d(MainActivity::class.simpleName, jsonBody)
            } catch (e: JSONException) {
                // Reached on malformed JSON or when data is missing or not an array, since
                // getJSONArray throws JSONException.
                Log.e(MainActivity::class.simpleName, e.toString())
                CoroutineScope(Dispatchers.Main).launch {
                    activity.contentMainBinding.aisText.text = activity.getString(R.string.info_ais, activity.getString(R.string.ais_network_error2))
                    activity.addDebugMessage("ais request failure2")
                }
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                activity.contentMainBinding.aisText.text = activity.getString(R.string.info_ais, activity.getString(R.string.ais_network_error3))
                activity.addDebugMessage("ais request failure3")
            }
        }
        // Reached after the success, missing-key, JSONException and null-body paths alike.
        activity.nextWatch(true)
    }
}
