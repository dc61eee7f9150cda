/*
 * Checks CorporateUtil's login state as derived from the stored CorporateLogin preferences.
 * login() writes a token, an expiry relative to now, an offline allowance and an optional offline
 * start; loggedIn, remaining and remainingStr are then asserted for each combination. Another test
 * checks how auto-login calls are spaced. The last one sends a login to the server started by
 * StubServer and expects the refusal to clear the stored expiry.
 */
package jp.dordetia.nps.util

import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.dordetia.nps.dto.corporate.APIError
import jp.dordetia.nps.dto.corporate.InactiveReason
import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.helper.PreferenceHelper.CorporateLogin
import jp.dordetia.nps.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CorporateUtilTest {
    private val hour = 3_600_000L

    /**
     * The remaining() results treat offlineTime as seconds. For example, 30 minutes into offline
     * mode with 7200 leaves 7200 − 1800 = 5400.
     */
    private fun login(expiresIn: Long, offlineFor: Long? = null, offlineTime: Int = 7200) {
        CorporateLogin.userToken = "t"
        CorporateLogin.expiredAt = Date(System.currentTimeMillis() + expiresIn)
        CorporateLogin.offlineTime = offlineTime
        // A null offlineFor stores no offline start, which loggedIn reports as not offline.
        CorporateLogin.offlineModeStartTime = offlineFor?.let { Date(System.currentTimeMillis() - it) }
    }

    @Test
    fun loggedInRules() {
        assertEquals(LoginStatus(false, false, false, false, InactiveReason.NOT_LOGGED_IN), CorporateUtil.loggedIn())

        login(expiresIn = hour)
        assertEquals(LoginStatus(true, false, false, true, null), CorporateUtil.loggedIn())

        login(expiresIn = -hour)
        assertEquals(LoginStatus(true, false, false, false, InactiveReason.LOGIN_EXPIRED), CorporateUtil.loggedIn())

        // inside the offline window the login stays active, and the reason is already reported
        login(expiresIn = hour, offlineFor = hour / 2)
        assertEquals(LoginStatus(true, true, true, true, InactiveReason.OFFLINE_MODE_EXPIRED), CorporateUtil.loggedIn())
        // The lower bound of 5399 allows for the clock moving between login() and this call.
        assertTrue(CorporateUtil.remaining() in 5399..5400)
        // 5400 seconds is 1.5 hours, and the text shows only the whole hour.
        assertEquals("1時間", CorporateUtil.remainingStr())

        login(expiresIn = hour, offlineFor = 3 * hour)
        assertEquals(LoginStatus(true, true, false, false, InactiveReason.OFFLINE_MODE_EXPIRED), CorporateUtil.loggedIn())
        // Three hours is past the 7200 s allowance, and remaining stops at 0.
        assertEquals(0, CorporateUtil.remaining())
    }

    @Test
    fun autoLoginDelayKeepsCallsApart() {
        assertEquals(0, CorporateUtil.corporateAutoLoginDelay(60_000))
        CorporateLogin.lastAutoLoginCalledTime = Date(System.currentTimeMillis() - 15_000)
        // A call 15 s ago with 60 s spacing leaves about 45 000 ms to wait.
        assertTrue(CorporateUtil.corporateAutoLoginDelay(60_000) in 44_000..45_000)
        // A 10 s spacing has already passed after 15 s, so there is no wait.
        assertEquals(0, CorporateUtil.corporateAutoLoginDelay(10_000))
    }

    @Test
    fun theServerRefusesAndTheStoredLoginIsCleared() {
        StubServer.ensureStarted()
        login(expiresIn = hour)
        val latch = CountDownLatch(1)
        var result: Pair<Boolean, APIError?>? = null
        CorporateUtil.login("user", "password") { loggedIn, _, _, error ->
            result = Pair(loggedIn, error)
            latch.countDown()
        }
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        assertEquals(false, result!!.first)
        // The server answered with a refusal, so the call did not fail. That refusal wipes the
        // valid login stored just before.
        assertNotEquals(CorporateUtil.APICALL_FAILURE, result!!.second!!.code)
        assertNull(CorporateLogin.expiredAt)
        assertEquals(false, CorporateUtil.loggedIn().active)
    }
}
