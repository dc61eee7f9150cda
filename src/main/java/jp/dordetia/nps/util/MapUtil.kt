/*
 * Wraps Mapbox OfflineManager's callback APIs in suspend functions that reset the offline
 * database, clear the ambient cache and collect finished offline regions, plus a progress check
 * that only logs. Each suspend function starts a Mapbox call inside suspendCoroutine and resumes
 * from its success or error callback. Region metadata is UTF-8 JSON holding a "region name" and a
 * "region polygon" string. That string is itself JSON with z, x, y, s, n, e and w keys, which
 * getDownloadedArea turns into MapDownloadArea objects. Both reset modes first send a stop request
 * to MapDownloadService and wait 500 ms before touching the database.
 */
package jp.dordetia.nps.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import jp.dordetia.nps.MapDownloadService
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.dto.map.MapDownloadArea
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MapUtil {
    companion object {
        /**
         * Returns true when the reset works, or in hard mode when mbgl-offline.db no longer exists
         * in filesDir. Returns false when the file delete fails or Mapbox reports an error. With
         * the default hard = false, it goes through OfflineManager.resetDatabase instead of
         * deleting the file.
         */
        suspend fun resetMapboxDatabase(context: Context, hard : Boolean = false) : Boolean {
            return suspendCoroutine { continuation ->
                val i = Intent(context, MapDownloadService::class.java)
                // The stop request goes out before the database is touched, but nothing waits for
                // the service to confirm it has stopped; only the fixed sleep below gives it time.
                i.putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DOWNLOAD_STOP_REQUEST)
                context.startService(i)

                // The suspendCoroutine block runs on the caller's thread, so this sleep blocks
                // that thread for 500 ms; called from the main thread, it freezes the UI for that
                // long.
                Thread.sleep(500)

                // In hard mode resetDatabase is never called. The file is deleted here, and the
                // result tells whether it is gone.
                if(hard == true){
                    val file = File(context.filesDir, "mbgl-offline.db")
                    if (file.exists()) {
                        Log.d(MapUtil::class.simpleName, "resetMapboxDatabase: mbgl-offline.db exists clear")
                    }
                    // A missing file counts as success without calling delete, so a second hard
                    // reset still returns true; otherwise the result is whatever File.delete
                    // returns.
                    val deleted = !file.exists() || file.delete()

                    //ついでにSGuideZIPファイルの削除も入れる ただのhack
                    if(MyEnvironment.isNps()) SGuideUtil.deleteSguideZipAll(context)
                    // In hard mode the SGuide zips are removed even when the delete failed.
                    continuation.resume(deleted)
                    return@suspendCoroutine
                }
                //オブジェクトを取得
                val offlineManager = OfflineManager.getInstance(context)
                //キャッシュを削除
                offlineManager.resetDatabase(object : OfflineManager.FileSourceCallback {
                    override fun onSuccess() {
                        Log.d(MapUtil::class.simpleName, "resetDatabase success")

                        //ついでにSGuideZIPファイルの削除も入れる ただのhack
                        if(MyEnvironment.isNps()) SGuideUtil.deleteSguideZipAll(context)

                        // Only the success path removes the SGuide zips; onError below leaves them
                        // in place.
                        continuation.resume(true)
                    }
                    override fun onError(message: String) {
                        Log.d(MapUtil::class.simpleName, "resetDatabase error: $message")
                        continuation.resume(false)
                    }
                })
            }
        }

        //アンビエントキャッシュを削除する
        suspend fun cacheClearMapbox(context: Context) : Boolean {
            // Resumes with true or false from the clearAmbientCache callback; the error message is
            // dropped.
            return suspendCoroutine{ continuation ->
                //オブジェクトを取得
                val offlineManager = OfflineManager.getInstance(context)
                //キャッシュを削除
                offlineManager.clearAmbientCache(object : OfflineManager.FileSourceCallback {
                    override fun onSuccess() {
                        continuation.resume(true)
                    }
                    override fun onError(message: String) {
                        continuation.resume(false)
                    }
                })
            }
        }

        /**
         * The result map is keyed by MapDownloadArea.polygonName(). The listener is called for
         * each finished region as soon as it is parsed, before the map is returned. If two regions
         * share a polygon name, the listener sees both, but the map keeps only the later one.
         */
        suspend fun getDownloadedArea(context: Context, listener: (mapDownloadedArea: MapDownloadArea) ->Unit = {}) : HashMap<String, MapDownloadArea>{
            return suspendCoroutine{ continuation ->
                val downloadedArea : HashMap<String, MapDownloadArea> = HashMap()
                OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                    override fun onList(offlineRegions: Array<OfflineRegion>?) {
                        Log.d(MapUtil::class.simpleName, "MapUtil onList")
                        // A null or empty region list returns the empty map at once.
                        if(offlineRegions == null || offlineRegions.isEmpty()){
                            continuation.resume(downloadedArea)
                            return
                        }

                        // The coroutine lets each region's asynchronous getStatus be awaited in
                        // turn: the loop moves on only after the inner continuation resumes. That
                        // inner continuation shadows the outer one, and its Boolean result is
                        // never used.
                        GlobalScope.launch {
                            for(registeredRegion in offlineRegions) {
                                suspendCoroutine<Boolean> { continuation ->
                                    //メタデータにはリージョン名とポリゴン情報が入っている
                                    val metaData = JSONObject(String(registeredRegion.metadata, Charset.forName("UTF-8")))
                                    //ダウンロードのステータス
                                    registeredRegion.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                                        override fun onStatus(status: OfflineRegionStatus?) {
                                            if(status == null) {
                                                continuation.resume(false)
                                                return
                                            }

                                            Log.d(MapUtil::class.simpleName,
                                                "region: " + metaData.getString("region name").toString()
                                                        + " isComplete " + status.isComplete
                                                        + " requiredResourceCount: " + status.requiredResourceCount
                                                        + " completedResourceCount: " + status.completedResourceCount)

                                            //状態は まぁダウンロード済みである
                                            if(status.isComplete || status.completedResourceCount >= status.requiredResourceCount) {
                                                val name = metaData.getString("region name")
                                                val regionPoly = JSONObject(metaData.getString("region polygon"))

                                                // If any of the seven polygon keys is missing, the
                                                // region is left out of both the map and the
                                                // listener.
                                                if(!regionPoly.has("z")
                                                    || !regionPoly.has("x")
                                                    || !regionPoly.has("y")
                                                    || !regionPoly.has("s")
                                                    || !regionPoly.has("n")
                                                    || !regionPoly.has("e")
                                                    || !regionPoly.has("w")
                                                ){
                                                    continuation.resume(false)
                                                    return
                                                }

                                                // Constructor arguments are taken in the order z, x,
                                                // y, s, n, e, w, followed by the polygon's JSON
                                                // re-serialized as a string.
                                                val polyException = MapDownloadArea(
                                                    regionPoly.getInt("z"),
                                                    regionPoly.getInt("x"),
                                                    regionPoly.getInt("y"),
                                                    regionPoly.getDouble("s"),
                                                    regionPoly.getDouble("n"),
                                                    regionPoly.getDouble("e"),
                                                    regionPoly.getDouble("w"),
                                                    regionPoly.toString()
                                                )
                                                Log.d(MapUtil::class.simpleName, "downloaded area: " + metaData.getString("region name"))

                                                listener(polyException)
                                                downloadedArea[polyException.polygonName()] = polyException
                                            }

                                            // Incomplete regions also reach this resume with true;
                                            // they are just not added to the map.
                                            continuation.resume(true)
                                        }
                                        // A status error skips only this region; the loop goes on
                                        // to the next one.
                                        override fun onError(error: String) {
                                            continuation.resume(false)
                                        }
                                    })
                                }
                            }
                            //すべてのリージョンを処理し終わってから結果を返す
                            continuation.resume(downloadedArea)
                        }
                    }
                    // A failure to list regions looks the same to the caller as having no regions:
                    // an empty map.
                    override fun onError(error: String) {
                        //オフラインリージョンがとれない
                        continuation.resume(downloadedArea)
                    }
                })
            }
        }

        //あるエリアのダウンロードが終わったかどうかのチェック
        fun checkState(context : Context, area: MapDownloadArea){
            // Returns at once and produces nothing but log lines. For every region whose "region
            // name" equals area.polygonName(), it logs the required and completed resource counts
            // once that region's status arrives.
            OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    if(offlineRegions == null || offlineRegions.isEmpty()) return

                    for(registeredRegion in offlineRegions){
                        //メタデータにはリージョン名とポリゴン情報が入っている
                        val metaData = JSONObject(String(registeredRegion.metadata, Charset.forName("UTF-8")))
                        //ダウンロードのステータス
                        registeredRegion.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                            override fun onStatus(status: OfflineRegionStatus?) {
                                // A null status, or a region with a different name, is ignored
                                // without logging.
                                if(status == null) return
                                val polyname = metaData.getString("region name")
                                if(polyname != area.polygonName()) return
                                Log.d(MapUtil::class.simpleName,
                                    "$polyname"  + "rrc:" + status.requiredResourceCount + " crc:" + status.completedResourceCount.toString())
                            }

                            // Status errors for single regions are silently dropped.
                            override fun onError(error: String) {
                            }
                        })

                    }
                }

                // A failure to list regions is also silently dropped, so the method then logs
                // nothing.
                override fun onError(error: String) {
                }
            })

        }
    }
}
