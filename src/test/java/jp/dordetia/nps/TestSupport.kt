package jp.dordetia.nps

import androidx.core.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Runs the block on a worker thread, as the app runs its database work (Room refuses the main thread). */
fun <T> offMain(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/**
 * FileProvider keeps the roots of the first app it served in a static cache; each Robolectric test
 * has its own data directory, so the cache is emptied before a test shares files.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** The user owns the monthly subscription: set through the billing stand-in's own test call. */
fun ownPremium() = BillingClient.Testing.setOwnedPurchases(listOf(Purchase(
    """{"productId":"jp.dordetia.kaichouzuv.item002","purchaseState":0,"purchaseTime":${System.currentTimeMillis()},"purchaseToken":"token","autoRenewing":true}""", "")))
