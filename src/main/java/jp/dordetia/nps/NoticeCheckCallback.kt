/*
 * Reads a JSON notice with id, date and title, and shows a banner when the id exceeds the last id
 * stored in preferences. Closing or tapping the banner stores that id, so the notice is not shown
 * again, and a tap also opens the news page. A failed call, missing body, bad JSON or missing
 * fields all end silently.
 */
package jp.dordetia.nps

import android.content.Intent
import android.net.Uri
import android.view.View
import jp.dordetia.nps.helper.PreferenceHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * お知らせチェックコールバック
 * @param activity [MainActivity]
 */
class NoticeCheckCallback(private val activity: MainActivity): Callback {

    /**
     * 失敗
     * @param call [Call]
     * @param e [IOException]
     */
    override fun onFailure(call: Call, e: IOException) {}

    /**
     * レスポンス受信
     * @param call [Call]
     * @param response [Response]
     */
    override fun onResponse(call: Call, response: Response) {

        if (response.body == null) {
            return
        }

        val body = response.body?.string() ?: return
        // Malformed JSON ends the callback with nothing shown and no retry.
        val apiResponse = try { JSONObject(body) } catch (e: JSONException) { return }

        if (!apiResponse.has("id") || !apiResponse.has("date") || !apiResponse.has("title")) {
            return
        }

        // The id arrives as a string, and a non-numeric one such as "abc" drops the notice instead
        // of throwing.
        val id = apiResponse.getString("id").toIntOrNull() ?: return
        val date = apiResponse.getString("date")
        val title = apiResponse.getString("title")
        // With stored id 4, ids from 5 up show the banner, and 4 or less are skipped.
        if (id > PreferenceHelper.lastNoticeId) {
            // View updates are posted through the activity's handler instead of being made on the
            // OkHttp callback thread.
            activity._handler.post {
                activity.contentMainBinding.noticeDateTextView.text = date
                activity.contentMainBinding.noticeTextView.text = title
                activity.contentMainBinding.noticeLayout.visibility = View.VISIBLE
                activity.contentMainBinding.noticeCloseButton.setOnClickListener {
                    PreferenceHelper.lastNoticeId = id
                    activity.contentMainBinding.noticeLayout.visibility = View.GONE
                }
                activity.contentMainBinding.noticeLayout.setOnClickListener {
                    PreferenceHelper.lastNoticeId = id
                    activity.contentMainBinding.noticeLayout.visibility = View.GONE
                    val url = Uri.parse("https://info.noticeapp.example/news.android")
                    activity.startActivity(Intent(Intent.ACTION_VIEW, url))
                }
            }
        }
    }
}
