package jp.dordetia.nps

import android.view.View

// Drawer items for premium members carry a star (R.layout.nav_premium_star, set in onCreate).
private val premiumItemIds = intArrayOf(
    R.id.nav_tyouseki, R.id.nav_weather, R.id.nav_download_map, R.id.nav_ship_certificate
)

/**
 * Subscribed: the premium stars are hidden.
 */
internal fun premiumStarVisibleOne(activity: MainActivity) {
    premiumStarVisible(activity, View.GONE)
}

/**
 * Not subscribed: the premium stars are shown.
 */
internal fun premiumStarVisibleTwo(activity: MainActivity) {
    premiumStarVisible(activity, View.VISIBLE)
}

private fun premiumStarVisible(activity: MainActivity, visibility: Int) {
    val menu = activity.binding.navView.menu
    premiumItemIds.forEach { menu.findItem(it)?.actionView?.visibility = visibility }
}
