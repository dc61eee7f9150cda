package jp.dordetia.nps

import android.util.Log
import jp.dordetia.nps.util.MapLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Returns without sending any request when no current location is available, booking the next
 * run (the one-second retry) so that the loop goes on until the first fix arrives.
 */
suspend fun MainActivity.requestAis() {
    val location = _myMapManager.currentLocation() ?: return nextWatch()

    // The main step runs on the main thread and finishes before the request is built.
    withContext(Dispatchers.Main) {
        showAisLoading(this@requestAis)
    }

    val counter = MapLocation.fourCorners(location)
    Log.d(MainActivity::class.simpleName, "rangeStr: ${counter.rangeStr()}")

    val client = OkHttpClient()

    val request = Request.Builder().url(String.format("https://jpapi.shipfinder.com/apicall/GetAreaShip?v=2&k=YOUR_API_KEY&enc=1&mode=0&xy=%s", counter.rangeStr())).build()
    addDebugMessage("ais request api")
    // The response is handled asynchronously by AisResponseCallback.
    client.newCall(request).enqueue(AisResponseCallback(this))

}
