/*
 * Builds a callback that sets the ruler button's icon, using the ban image when given true.
 */
package jp.dordetia.nps

fun MainActivity.rulerFabIconUpdater(): (isRulerBan: Boolean) -> Unit {
    return { isRulerBan ->
        contentMainBinding.rulerFab.setImageResource(if (isRulerBan) R.drawable.ic_ruler_ban else R.drawable.ic_ruler)
    }
}
