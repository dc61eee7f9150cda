package jp.dordetia.nps.billing

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import jp.dordetia.nps.GlobalVars
import jp.dordetia.nps.MyApplication
import jp.dordetia.nps.fragment.PremiumRegistDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.CorporateUtil
import jp.dordetia.nps.util.Util
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Premium access: a subscription bought through the store, or an active corporate login.
 */
object Billing {
    /** Broadcast after every check, with the extra "billing_status" (Boolean). */
    val BILLING_ACTION = Util.broadcastActionStr("billing_action")

    /** Broadcast after requestExpireDate has stored a new subscription expiry. */
    val UPDATE_EXPIRE_ACTION = Util.broadcastActionStr("update_expire_action")

    /** The monthly subscription, and the campaign item bought at the campaign price. */
    private const val PRODUCT_ID = "jp.dordetia.kaichouzuv.item002"
    private const val CAMPAIGN_PRODUCT_ID = "jp.dordetia.kaichouzuv.item001"

    interface BillingListener {
        fun purchased()
        fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
    }

    private val listeners = mutableSetOf<BillingListener>()

    /** Whether the owned subscription is the campaign item; known after a purchase query. */
    var purchaseIsCampaign = false
        private set

    private val client: BillingClient by lazy {
        BillingClient.newBuilder(MyApplication.applicationContext())
            .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
            .enablePendingPurchases()
            .build()
    }

    fun addListener(listener: BillingListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: BillingListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun listeners() = synchronized(listeners) { listeners.toList() }

    /**
     * Runs onOk when premium is active (an owned subscription or an active corporate login),
     * otherwise onNg. Both are called on the main thread once the store has answered.
     */
    fun subscribedExecute(onOk: () -> Unit, onNg: () -> Unit) {
        queryOwned { owned -> if (owned.isNotEmpty() || CorporateUtil.loggedIn().active) onOk() else onNg() }
    }

    /** As subscribedExecute, showing the premium registration dialog when not subscribed. */
    fun subscribedExecute(onOk: () -> Unit, fragmentManager: FragmentManager) {
        subscribedExecute(onOk) { showRegistDialog(fragmentManager) }
    }

    /**
     * Shows the premium registration dialog. Once the user chose not to see it again it shows
     * only when force is true (the user asked for it).
     */
    fun showRegistDialog(fragmentManager: FragmentManager, force: Boolean = false) {
        if (GlobalVars.notShowPremiumRegistDialog && !force) {
            return
        }
        PremiumRegistDialogFragment().show(fragmentManager, PremiumRegistDialogFragment::class.simpleName)
    }

    /** No grant outside the store and the corporate login exists, so nothing forces premium. */
    fun forceSubscribed(): Boolean = false

    /**
     * The subscription expiry stored by requestExpireDate, and the corporate login's expiry (the
     * end of the offline window while offline). Null where there is none.
     */
    fun purchaseExpireText(): Pair<String?, String?> {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN)
        val corporate = if (CorporateUtil.loggedIn().offlineMode) {
            PreferenceHelper.CorporateLogin.offlineModeStartTime?.let {
                Date(it.time + PreferenceHelper.CorporateLogin.offlineTime * 1000L)
            }
        } else {
            PreferenceHelper.CorporateLogin.expiredAt
        }
        return Pair(PreferenceHelper.purchaseExpire?.let { format.format(it) }, corporate?.let { format.format(it) })
    }

    /** One expiry for one line: the subscription's, else the corporate login's, else "---". */
    fun purchaseExpireTextOne(): String {
        val texts = purchaseExpireText()
        return texts.first ?: texts.second ?: "---"
    }

    /**
     * Works out the owned subscription's expiry (the end of the current billing month from its
     * purchase time), stores it with whether renewal was cancelled, broadcasts
     * UPDATE_EXPIRE_ACTION and hands the expiry (null without a subscription) to listener.
     */
    fun requestExpireDate(listener: (Date?) -> Unit) {
        queryOwned { owned ->
            val purchase = owned.maxByOrNull { it.purchaseTime }
            val expire = purchase?.let {
                val cal = Calendar.getInstance().apply { timeInMillis = it.purchaseTime }
                val now = Date()
                do { cal.add(Calendar.MONTH, 1) } while (cal.time <= now)
                cal.time
            }
            PreferenceHelper.purchaseExpire = expire
            PreferenceHelper.userCancellationTimeMillis = when {
                purchase == null || purchase.isAutoRenewing -> null
                else -> PreferenceHelper.userCancellationTimeMillis ?: Date()
            }
            val context = MyApplication.applicationContext()
            context.sendBroadcast(Intent(UPDATE_EXPIRE_ACTION).setPackage(context.packageName))
            listener(expire)
        }
    }

    /** The subscription's details from the store, null when it can't answer. */
    fun getProductDetails(listener: (ProductDetails?) -> Unit) {
        withClient { ready ->
            if (!ready) {
                listener(null)
                return@withClient
            }
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.SUBS).build()
            val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
            client.queryProductDetailsAsync(params) { result, details ->
                listener(if (result.responseCode == BillingClient.BillingResponseCode.OK) details.firstOrNull() else null)
            }
        }
    }

    /** Opens the store's purchase flow for the subscription; the outcome comes to the listeners. */
    fun startPurchase(activity: Activity) {
        getProductDetails { details ->
            val offer = details?.subscriptionOfferDetails?.firstOrNull() ?: return@getProductDetails
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details).setOfferToken(offer.offerToken).build())
            ).build()
            client.launchBillingFlow(activity, params)
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        listeners().forEach { it.onPurchasesUpdated(result, purchases) }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach { purchase ->
                if (purchase.isAcknowledged) {
                    listeners().forEach { it.purchased() }
                } else {
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    client.acknowledgePurchase(params) { ack ->
                        if (ack.responseCode == BillingClient.BillingResponseCode.OK) {
                            listeners().forEach { it.purchased() }
                        }
                    }
                }
            }
        }
        checkSubscribed()
    }

    /** The owned, purchased subscriptions; empty when the store can't be reached. */
    private fun queryOwned(block: (List<Purchase>) -> Unit) {
        withClient { ready ->
            if (!ready) {
                block(emptyList())
                return@withClient
            }
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            client.queryPurchasesAsync(params) { result, purchases ->
                val owned = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                } else emptyList()
                purchaseIsCampaign = owned.any { it.products.contains(CAMPAIGN_PRODUCT_ID) }
                block(owned)
            }
        }
    }

    /**
     * Asks the store for the owned subscriptions, then stores and broadcasts whether premium is
     * active. When the store can't be reached only the corporate login counts.
     */
    fun checkSubscribed() {
        queryOwned { owned -> publish(owned.isNotEmpty()) }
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
