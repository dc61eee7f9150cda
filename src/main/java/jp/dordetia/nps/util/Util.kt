/*
 * Holds stateless helpers in a companion object, so callers use them as Util.name(...) with no
 * instance and no state shared between calls. Most read a system service or resources through a
 * Context: toolbar theme attributes, connectivity, soft keyboard, orientation, display metrics,
 * package version and SIM operator. The rest are pure computations: float rounding of doubles, MD5
 * and SHA-256 hex digests, order-insensitive list comparison, a broadcast action prefix chosen by
 * MyEnvironment, and the delay until the next fixed-length time slot.
 */
package jp.dordetia.nps.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R

class Util {
    companion object {
        // ツールバーの設定
        fun updateToolbar(toolbar: Toolbar) {
            // Get android toolbar size and style from system
            val attrSize = intArrayOf(android.R.attr.actionBarSize, android.R.attr.toolbarStyle)
            // Both attributes come from the toolbar's theme in one TypedArray; indices 0 and 1
            // follow the order of attrSize, and recycle must follow the last read.
            val sizeArray = toolbar.context.obtainStyledAttributes(attrSize)
            val toolBarSize = sizeArray.getDimensionPixelSize(0, 0)
            val toolBarStyle = sizeArray.getResourceId(1, android.R.style.Widget_Toolbar)
            sizeArray.recycle()

            // Zero means the theme gave no actionBarSize, so the layout's height is kept; the ?.
            // call skips the height when there are no layout params.
            if (toolBarSize != 0) {
                toolbar.layoutParams?.height = toolBarSize
                toolbar.minimumHeight = toolBarSize
            }

            // Apply title and subtitle text appearance from the toolbar style
            val attrStyle = intArrayOf(android.R.attr.titleTextAppearance, android.R.attr.subtitleTextAppearance)
            // Reads title and subtitle appearances from the resolved toolbar style, falling back
            // to Widget_Toolbar; 0 means the style lacks that attribute.
            val styleArray = toolbar.context.obtainStyledAttributes(toolBarStyle, attrStyle)
            val titleStyle = styleArray.getResourceId(0, 0)
            val subTitleStyle = styleArray.getResourceId(1, 0)
            styleArray.recycle()

            if (titleStyle != 0) {
                toolbar.setTitleTextAppearance(toolbar.context, titleStyle)
                // Set after the appearance, so white overrides any text color the appearance
                // applied.
                toolbar.setTitleTextColor(toolbar.context.getColor(R.color.white))
            }

            if (subTitleStyle != 0) {
                toolbar.setSubtitleTextAppearance(toolbar.context, subTitleStyle)
            }

            // Height and text are changed in place, so a new layout pass is requested.
            toolbar.requestLayout()

        }

        // internet 接続確認
        fun isConnected(context: Context):Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            var connected = false
            // Gives true only when the active network has Wi-Fi or cellular transport; unlike
            // isInternetAvailable, Ethernet alone gives false.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetwork
            if (ni == null){
                connected = false
            }else{
                val nc = cm.getNetworkCapabilities(ni)
                if (nc == null){
                    connected = false
                }else{
                    connected =
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                }
            }

            return connected
        }

        fun exchangeToFloatValue(value: Double): Double {
            var value = value
            // Goes through the float's shortest decimal string rather than its exact binary value:
            // 0.1 becomes 0.1f, exactly 0.100000001490116..., but its string "0.1" gives back the
            // double 0.1.
            var f = value.toFloat() // clipping double-number into float-value
            var strVal =  f.toString() // getting float as string
            var b = BigDecimal(strVal)
            value = b.toDouble()
            return value
        }

        fun convertDp2Px(dp: Float, context: Context): Float {
            // E.g. 16 dp at density 2.0 gives 32 px; px2dp is the inverse.
            val px = dp * context.getResources().getDisplayMetrics().density
            return px
        }

        fun showSoftInput(context: Context, view: View?) {
            // Uses flags 0 and drops the Boolean result.
            showSoftInput(context, view, 0)
        }

        fun showSoftInput(context: Context, view: View?, flags: Int): Boolean {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            return imm.showSoftInput(view, flags)
        }

        fun screenOrientationIsPortrait(context: Context): Boolean {
            val orientation = context.getResources().getConfiguration().orientation
            // Square or undefined orientations count as not portrait.
            return orientation == Configuration.ORIENTATION_PORTRAIT
        }


        // resources に定義された bool値 is_tablet を取り出す
        fun isTablet(context: Context): Boolean {
            return context.getResources().getBoolean(R.bool.is_tablet)
        }

        fun md5(str: String): String {
            val digest = MessageDigest.getInstance("MD5")
            val result = digest.digest(str.toByteArray())

            // %02x gives two lowercase hex digits per byte, negative bytes included, so MD5 yields
            // 32 characters.
            return result.joinToString(separator = "", transform = {
                String.format("%02x", it)
            })
        }

        fun versionName(context: Context): String {
            val pm: PackageManager = context.packageManager
            var versionName = ""
            try {
                val info = pm.getPackageInfo(context.packageName, 0)
                // A null versionName and a missing package both leave an empty result.
                versionName = info.versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return versionName
        }
        fun carrierName(context: Context):String{
            var carrierName = "unknown"
            val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Only three fixed operator codes map to names; any other value keeps "unknown".
            when (telManager.simOperator) {
                "44010" -> {
                    carrierName = "docomo"
                }
                "44020" -> {
                    carrierName = "softbank"
                }
                "44050" -> {
                    carrierName = "au"
                }
                else -> {}
            }
            return carrierName
        }

        fun getDateFromLong(time: Long): Date? {
            // Negative times give null; 0 gives the epoch.
            return if (time >= 0) {
                Date(time)
            } else {
                null
            }
        }

        fun getDisplaySize(thisActivity: Activity): Point {
            val display = thisActivity.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            return size
        }

        fun px2dp(px: Int, context: Context): Float {
            val displayMetrics = context.resources.displayMetrics
            // E.g. 48 px at density 3.0 gives 16 dp.
            val dp = px.toFloat() / displayMetrics.density.toFloat()
            return dp
        }

        fun sha256(str: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val result = digest.digest(str.toByteArray())

            // Same encoding as md5, giving 64 characters for the 32-byte digest.
            return result.joinToString(separator = "", transform = {
                String.format("%02x", it)
            })
        }
        fun isInternetAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Each missing step returns false at once; Wi-Fi, cellular or Ethernet each count as
            // available.
            val network = cm.activeNetwork ?: return false
            val activeNetwork = cm.getNetworkCapabilities(network) ?: return false
            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        }

        fun listEquals(list1: List<Any>,list2: List<Any>):Boolean{
            // Order is ignored but duplicate counts are not checked, so [a, a, b] and [a, b, b]
            // are equal.
            return list1.size == list2.size && list1.containsAll(list2) && list2.containsAll(list1)
        }

        fun broadcastActionStr(str:String):String{
            return (if(MyEnvironment.isNps())"nps_" else "kcz_") + str
        }
        fun nextAisIntervalMs(date:Date?, intervalSeconds:Int):Long{
            val list = Calendar.getInstance()

            val now = date ?: Date()
            list.time = now

            // 次の intervalSeconds 秒区切りの時刻までのミリ秒を求める
            val second =
                (list.get(Calendar.MINUTE) * 60 + list.get(Calendar.SECOND)) / intervalSeconds * intervalSeconds + intervalSeconds
            // Seconds into the hour are rounded down to a multiple of intervalSeconds plus one
            // interval: 12:04:50 with 30 gives 290/30*30+30 = 300, so target 12:05:00. An
            // intervalSeconds of 0 throws ArithmeticException.
            var leftMin = second / 60
            val leftSec = second % 60

            list.set(Calendar.MINUTE, leftMin % 60)
            list.set(Calendar.SECOND, leftSec)
            // E.g. 12:59:50 with 30 gives 3600, leftMin 60: minute becomes 0 and the hour
            // advances; the lenient default Calendar rolls hour 24 into the next day.
            if (leftMin >= 60) {
                list.set(Calendar.HOUR_OF_DAY, list.get(Calendar.HOUR_OF_DAY) + leftMin / 60)
            }
            // Zeroing milliseconds puts the target on an exact slot boundary.
            list.set(Calendar.MILLISECOND, 0)

            val left = list.getTime().time - now.time
            // A negative gap is never returned; the calculation is redone from the current time
            // instead of the given date.
            if (left < 0) {
                return nextAisIntervalMs(null, intervalSeconds)
            } else {
                return left
            }
        }

    }
}
