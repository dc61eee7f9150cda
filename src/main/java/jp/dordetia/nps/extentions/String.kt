/*
 * Small string helpers that capitalise the first character, join underscore-separated parts into
 * camel case and parse a colour string.
 */
package jp.dordetia.nps.extentions

import android.graphics.Color
import java.util.Locale

fun String.beginWithUpperCase() =
    when (length) {
        0 -> ""
        1 -> uppercase(Locale.getDefault())
        else -> this[0].uppercaseChar().toString() + substring(1)
    }

/**
 * Example: "dark_red" becomes "DarkRed".
 */
fun String.toCamelCase() = split('_').map { it.beginWithUpperCase() }.joinToString("")

fun String.parseColor() = Color.parseColor(this)
