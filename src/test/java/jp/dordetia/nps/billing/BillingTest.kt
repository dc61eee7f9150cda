/*
 * Checks Billing's subscription gate and its expiry date, with owned purchases set through
 * BillingClient.Testing and a corporate login expiry. Billing answers on the main looper, so every
 * call is followed by idling it. The purchases are emptied after each test so one test's ownership
 * does not reach the next.
 */
package jp.dordetia.nps.billing

import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.util.Date
import jp.dordetia.nps.ownPremium
import jp.dordetia.nps.fragment.PremiumRegistDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper.CorporateLogin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @After
    fun unpaid() = BillingClient.Testing.setOwnedPurchases(emptyList())

    /**
     * Returns null if neither callback ran, true or false otherwise.
     */
    private fun subscribed(): Boolean? {
        var answer: Boolean? = null
        Billing.subscribedExecute({ answer = true }, { answer = false })
        ShadowLooper.idleMainLooper()
        return answer
    }

    @Test
    fun thePurchaseCheckRunsOnOkOnlyWhenPaidOrLoggedIn() {
        assertEquals(false, subscribed())

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var ran = false
        // The overload with a FragmentManager shows PremiumRegistDialogFragment instead of running
        // the block when nothing is owned.
        Billing.subscribedExecute({ ran = true }, activity.supportFragmentManager)
        ShadowLooper.idleMainLooper()
        assertEquals(false, ran)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(PremiumRegistDialogFragment::class.simpleName))

        ownPremium()
        assertEquals(true, subscribed())

        BillingClient.Testing.setOwnedPurchases(emptyList())
        // A login that is valid for another hour passes the gate without a purchase.
        CorporateLogin.expiredAt = Date(System.currentTimeMillis() + 3_600_000L)
        assertEquals(true, subscribed())
    }

    @Test
    fun theExpiryIsTheEndOfTheCurrentBillingMonth() {
        // Starts non-null, so the null below proves the callback ran and reported no expiry.
        var expire: Date? = Date()
        Billing.requestExpireDate { expire = it }
        ShadowLooper.idleMainLooper()
        assertNull(expire)

        val day = 86_400_000L
        // Bought 40 days ago and not renewing. The expiry must be 15 to 22 days ahead, which is
        // around the end of the second monthly period.
        val json = """{"productId":"jp.dordetia.kaichouzuv.item002","purchaseState":0,"purchaseTime":${System.currentTimeMillis() - 40 * day},"purchaseToken":"token","autoRenewing":false}"""
        BillingClient.Testing.setOwnedPurchases(listOf(Purchase(json, "")))
        Billing.requestExpireDate { expire = it }
        ShadowLooper.idleMainLooper()
        val left = expire!!.time - System.currentTimeMillis()
        assertEquals(true, left in 15 * day..22 * day)
        // A purchase that does not renew leaves a cancellation time stored.
        assertNotNull(jp.dordetia.nps.helper.PreferenceHelper.userCancellationTimeMillis)
    }
}
