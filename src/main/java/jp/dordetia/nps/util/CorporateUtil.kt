/*
 * Manages the corporate account session. It posts either a user's credentials or a stored token to
 * a login endpoint, or the token to a logout endpoint, and stores the returned token, expiry and
 * offline allowance in PreferenceHelper.CorporateLogin. Network results come back on OkHttp's
 * callback thread and are passed on through listener lambdas. Many paths end with
 * Billing.checkSubscribed, so subscription status is checked again after the login state changes.
 * loggedIn, remaining and remainingStr read the stored expiry and offline-mode start to work out
 * validity and time left, and corporateAutoLoginDelay spaces out automatic re-login attempts.
 */
package jp.dordetia.nps.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.Calendar
import java.util.Date
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.dto.corporate.APIError
import jp.dordetia.nps.dto.corporate.CorporateData
import jp.dordetia.nps.dto.corporate.InactiveReason
import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.fragment.CorporateLoginDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class CorporateUtil {
    companion object {
        /**
         * Error code put in APIError when the request itself fails with an IOException.
         * Server-reported errors without an errorCode use -1 instead, so the two cases can be told
         * apart.
         */
        const val APICALL_FAILURE = -1000

        /**
         * Credential login. On success it stores the id, token, expiry and offline allowance, then
         * reports the token and expiredAt in Unix seconds. On a server error or an unusable body
         * it clears the stored login and reports loggedIn false; the listener gets an APIError
         * only if the server or the network supplied one.
         */
        fun login(id: String, password: String, listener: (loggedIn: Boolean, token: String?, expiredAt: Int?, error: APIError?) -> Unit) {
            val client = OkHttpClient()
            val builder = FormBody.Builder()
            builder.add("uId", id)
            builder.add("uPass", password)
            builder.add("model", Build.MODEL)
            builder.add("os", "Android")
            builder.add("osVer", Build.VERSION.RELEASE)
            // The messaging token is sent as the device identifier.
            builder.add("uuid", PreferenceHelper.firebaseMessagingToken)
            val body = builder.build()

            val request = Request.Builder()
                .url("https://corp-api.example/corpmgmt/login")
                .post(body)
                .build()
            // enqueue returns at once and the listener runs later on OkHttp's callback thread, so
            // callers that touch UI need to switch threads.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(CorporateLoginDialogFragment::class.simpleName, e.message ?: "")

                    // A network failure leaves any stored login untouched, but subscription status
                    // is still rechecked.
                    Billing.checkSubscribed()

                    listener.invoke(
                        false, null, null, APIError(APICALL_FAILURE, "")
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any response, even an error body, means the server was reached, so the
                    // auto-login failure flag is reset.
                    CorporateData.setCorporateLastAutoLoginFailureWith(false) {}
                    // A missing body or non-JSON text becomes null and falls through to the
                    // generic failure branch.
                    val json = response.body?.string()?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
                    if (json != null) {
                        if (json.has("error")) {
                            // A server-reported error wipes any previously stored login before the
                            // error is passed to the listener.
                            PreferenceHelper.CorporateLogin.clear()

                            val errorObj = json.getJSONObject("error")
                            val errorCode =
                                if (errorObj.has("errorCode")) errorObj.getInt("errorCode") else -1
                            val errorMessage =
                                if (errorObj.has("errorMessage")) errorObj.getString("errorMessage") else ""
                            listener.invoke(
                                false,
                                null,
                                null,
                                APIError(errorCode, errorMessage)
                            )
                        } else {
                            // Success needs both userToken and expiredAt; offlineTime is read
                            // alongside them.
                            if (json.has("userToken") && json.has("expiredAt")) {
                                val token = json.getString("userToken")
                                val expiredAt = json.getInt("expiredAt")
                                val offlineTime = json.getInt("offlineTime")

                                PreferenceHelper.CorporateLogin.userId = id
                                PreferenceHelper.CorporateLogin.userToken = token
                                PreferenceHelper.CorporateLogin.expiredAt =
                                    Date(expiredAt * 1000L)
                                PreferenceHelper.CorporateLogin.offlineTime = offlineTime
                                // A fresh successful login ends any offline mode.
                                PreferenceHelper.CorporateLogin.unsetOfflineMode()

                                listener.invoke(
                                    true, token, expiredAt,
                                    null
                                )
                            } else {
                                PreferenceHelper.CorporateLogin.clear()
                                listener.invoke(false, null, null, null)
                            }
                        }
                    } else {
                        PreferenceHelper.CorporateLogin.clear()
                        listener.invoke(false, null, null, null)
                    }

                    // Runs after the listener has been called, whichever branch the response took.
                    Billing.checkSubscribed()
                }
            })
        }

        /**
         * Token re-login reuses the stored userToken. With no token it clears state and reports
         * failure straight away, without sending a request.
         */
        fun login(context: Context, listener: (loggedIn: Boolean, expiredAt: Int?, error: APIError?) -> Unit) {
            val client = OkHttpClient()
            val builder = FormBody.Builder()
            val token = PreferenceHelper.CorporateLogin.userToken
            if (token == null) {
                logoutWithoutAPICall()

                Billing.checkSubscribed()
                listener.invoke(false, null, null)
                return
            } else {
                builder.add("uToken", token)
                builder.add("model", Build.MODEL)
                builder.add("os", "Android")
                builder.add("osVer", Build.VERSION.RELEASE)
                builder.add("uuid", PreferenceHelper.firebaseMessagingToken)
                val body = builder.build()

                val request = Request.Builder()
                    .url("https://corp-api.example/corpmgmt/login")
                    .post(body)
                    .build()
                Util.isConnected(context)
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.d(CorporateLoginDialogFragment::class.simpleName, e.message ?: "")
                        // The failure is recorded as an auto-login failure, and offline mode is
                        // entered, only when the device reports connectivity. Offline mode is set
                        // only if it is not already on. When offline, the stored login stays as it
                        // is.
                        if (Util.isConnected(context)) {
                            CorporateData.setCorporateLastAutoLoginFailureWith(true) {
                                if (!PreferenceHelper.CorporateLogin.isOfflineMode) {
                                    PreferenceHelper.CorporateLogin.setOfflineMode()
                                    Billing.checkSubscribed()
                                }
                            }
                        }

                        listener.invoke(
                            false, null, APIError(APICALL_FAILURE, "")
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Same flag reset as in credential login.
                        CorporateData.setCorporateLastAutoLoginFailureWith(false) {}
                        if (response.body != null) {
                            val json = JSONObject(response.body?.string())
                            if (json.has("error")) {
                                // A server error ends the session locally; logoutWithoutAPICall
                                // also rechecks billing.
                                logoutWithoutAPICall()

                                val errorObj = json.getJSONObject("error")
                                val errorCode =
                                    if (errorObj.has("errorCode")) errorObj.getInt("errorCode") else -1
                                val errorMessage =
                                    if (errorObj.has("errorMessage")) errorObj.getString("errorMessage") else ""
                                listener.invoke(
                                    false,
                                    null,
                                    APIError(errorCode, errorMessage)
                                )
                            } else {
                                // Only expiredAt is required here, and the stored token is kept as
                                // it is.
                                if (json.has("expiredAt")) {
                                    val expiredAt = json.getInt("expiredAt")
                                    val offlineTime = json.getInt("offlineTime")

                                    PreferenceHelper.CorporateLogin.expiredAt =
                                        Date(expiredAt * 1000L)
                                    PreferenceHelper.CorporateLogin.offlineTime = offlineTime
                                    PreferenceHelper.CorporateLogin.unsetOfflineMode()

                                    Billing.checkSubscribed()
                                    listener.invoke(true, expiredAt, null)
                                } else {
                                    logoutWithoutAPICall()
                                    listener.invoke(false, null, null)
                                }
                            }
                        } else {
                            logoutWithoutAPICall()

                            listener.invoke(false, null, null)
                        }
                    }
                })
            }
        }

        /**
         * Server logout. With no stored token it clears local state and reports false without
         * sending a request. Otherwise local state is cleared whatever the outcome: on network
         * failure, and on any response before parsing.
         */
        fun logout(listener: (result: Boolean, error: APIError?) -> Unit) {
            val client = OkHttpClient()
            val builder = FormBody.Builder()
            val token = PreferenceHelper.CorporateLogin.userToken
            if (token == null) {
                logoutWithoutAPICall()

                Billing.checkSubscribed()
                listener.invoke(false, null)
            } else {
                // An empty id is sent when none is stored.
                builder.add("uId", PreferenceHelper.CorporateLogin.userId ?: "")
                builder.add("uToken", token)
                val body = builder.build()

                val request = Request.Builder()
                    .url("https://corp-api.example/corpmgmt/logout")
                    .post(body)
                    .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.d(CorporateLoginDialogFragment::class.simpleName, e.message ?: "")

                        logoutWithoutAPICall()

                        listener.invoke(
                            false, APIError(APICALL_FAILURE, "")
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        CorporateData.setCorporateLastAutoLoginFailureWith(false) {}
                        // Local state is cleared before parsing, so even a server-reported error
                        // leaves the device logged out.
                        logoutWithoutAPICall()

                        val json = response.body?.string()?.let { try { JSONObject(it) } catch (e: JSONException) { null } }
                        if (json != null) {
                            if (json.has("error")) {
                                val errorObj = json.getJSONObject("error")
                                val errorCode =
                                    if (errorObj.has("errorCode")) errorObj.getInt("errorCode") else -1
                                val errorMessage =
                                    if (errorObj.has("errorMessage")) errorObj.getString("errorMessage") else ""
                                listener.invoke(
                                    false,
                                    APIError(errorCode, errorMessage)
                                )
                            } else {
                                listener.invoke(true, null)
                            }
                        } else {
                            listener.invoke(false, null)
                        }
                    }
                })
            }
        }

        /**
         * Local-only logout: it clears the stored corporate login and rechecks subscription
         * status. Token login and logout call it on their failure paths.
         */
        fun logoutWithoutAPICall() {
            PreferenceHelper.CorporateLogin.clear()

            Billing.checkSubscribed()
        }

        /**
         * A stored expiry alone means logged in. The session is valid only if it has not expired
         * and, when offline, the offline period has not ended. For example, with offline mode
         * started at 10:00 and offlineTime 3600, the period ends at 11:00: the session is valid at
         * 10:30 and invalid at 11:30.
         */
        fun loggedIn(): LoginStatus {
            val expiredAt = PreferenceHelper.CorporateLogin.expiredAt
            val loggedIn = expiredAt != null
            val offlineMode = PreferenceHelper.CorporateLogin.isOfflineMode
            val offlineModeStartTime = PreferenceHelper.CorporateLogin.offlineModeStartTime
            // End time is the start time plus offlineTime seconds. With no recorded start it is
            // null, which makes offlineModeAvailable false.
            val offlineModeEndTime = if (offlineModeStartTime != null) {
                val cal = Calendar.getInstance()
                cal.time = offlineModeStartTime
                cal.add(Calendar.SECOND, PreferenceHelper.CorporateLogin.offlineTime)
                cal.time
            } else null
            val offlineModeAvailable = offlineMode && offlineModeEndTime != null && offlineModeEndTime > Date()

            val valid = if (loggedIn) {
                if (Date() > expiredAt || (offlineMode && !offlineModeAvailable)) {
                    false
                } else {
                    true
                }
            } else {
                false
            }

            // In offline mode the reason is reported even while the offline period is still valid
            val inactiveReason = if (loggedIn) {
                // Expiry is checked first, so LOGIN_EXPIRED wins when the login has expired and
                // offline mode is also on.
                if (Date() > expiredAt) {
                    InactiveReason.LOGIN_EXPIRED
                } else if (offlineMode) {
                    InactiveReason.OFFLINE_MODE_EXPIRED
                } else {
                    null
                }
            } else {
                InactiveReason.NOT_LOGGED_IN
            }

            return LoginStatus(loggedIn, offlineMode, offlineModeAvailable, valid, inactiveReason)
        }

        /**
         * Seconds left in the offline period, floored at 0, and 0 when no start time is stored. It
         * does not check the isOfflineMode flag. For example, a start of 10:00, offlineTime 5400
         * and a current time of 10:30 give 3600.
         */
        fun remaining(): Long {
            val offlineModeStartTime = PreferenceHelper.CorporateLogin.offlineModeStartTime
            return if (offlineModeStartTime != null) {
                val offlineTime = PreferenceHelper.CorporateLogin.offlineTime
                val curTime = Calendar.getInstance().time.time / 1000

                val endCal = Calendar.getInstance()
                endCal.time = offlineModeStartTime
                endCal.add(Calendar.SECOND, offlineTime)

                // Both times are reduced to whole seconds before subtracting.
                val remaining = endCal.time.time / 1000 - curTime
                return if (remaining >= 0) remaining else 0
            } else 0
        }

        /**
         * Formats the time using the largest whole unit, with a Japanese hour, minute or second
         * suffix, and truncates the rest. So 7199 shows as 1 hour, 3599 as 59 minutes and 45 as 45
         * seconds. A null argument falls back to remaining().
         */
        fun remainingStr(remaining: Long? = null): String {
            val remaining = remaining ?: remaining()
            return if (remaining >= 3600) {
                "${remaining / 3600}時間"
            } else if (remaining >= 60) {
                "${remaining / 60}分"
            } else {
                "${remaining}秒"
            }
        }

        /**
         * Milliseconds to wait so that automatic login runs no more often than interval, also in
         * ms. It returns 0 if auto-login was never called or the interval has already passed. For
         * example, with interval 60000 and the last call 20000 ms ago, it returns 40000.
         */
        fun corporateAutoLoginDelay(interval: Long): Long {
            val lastAutoLoginCalledTime = PreferenceHelper.CorporateLogin.lastAutoLoginCalledTime
                ?: return 0

            val now = Calendar.getInstance().time.time

            val diff = now - lastAutoLoginCalledTime.time
            if (diff > interval) return 0
            return  interval - diff
        }
    }
}
