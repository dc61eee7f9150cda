package jp.dordetia.nps.stubserver

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hosts/TLS setting at work: an OkHttp call to one of the app's URLs, made inside Robolectric,
 *  resolves to this machine, trusts the build's certificate and reaches the stand-in server.
 *  (Direct OkHttp for now; to become the app's own CorporateUtil.login call once it compiles.) */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @Test
    fun corporateLoginReachesTheStandInAndIsRefused() {
        StubServer.ensureStarted()
        val form = FormBody.Builder().add("uId", "someone").add("uPass", "secret").build()
        val request = Request.Builder().url("https://corp-api.example/corpmgmt/login").post(form).build()
        val body = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        assertEquals(101, JSONObject(body).getJSONObject("error").getInt("errorCode"))
    }
}
