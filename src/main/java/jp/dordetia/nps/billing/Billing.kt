package jp.dordetia.nps.billing

import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.CorporateUtil
import jp.dordetia.nps.util.Util

/**
 * Premium access: a subscription bought through the store, or an active corporate login.
 */
object Billing {
    /** Broadcast after every check, with the extra "billing_status" (Boolean). */
    val BILLING_ACTION = Util.broadcastActionStr("billing_action")

    private val client: BillingClient by lazy {
        BillingClient.newBuilder(MyApplication.applicationContext())
            .setListener { _, _ -> checkSubscribed() }
            .enablePendingPurchases()
            .build()
    }

    /**
     * Asks the store for the owned subscriptions, then stores and broadcasts whether premium is
     * active. When the store can't be reached only the corporate login counts.
     */
    fun checkSubscribed() {
        withClient { ready ->
            if (!ready) {
                publish(false)
                return@withClient
            }
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            client.queryPurchasesAsync(params) { result, purchases ->
                publish(result.responseCode == BillingClient.BillingResponseCode.OK
                        && purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED })
            }
        }
    }

    private fun publish(purchased: Boolean) {
        val subscribed = purchased || CorporateUtil.loggedIn().active
        PreferenceHelper.updateByBilling(subscribed)
        val context = MyApplication.applicationContext()
        context.sendBroadcast(
            Intent(BILLING_ACTION).setPackage(context.packageName).putExtra("billing_status", subscribed)
        )
    }

    private fun withClient(block: (ready: Boolean) -> Unit) {
        if (client.isReady) {
            block(true)
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                block(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }
}
