package jp.dordetia.nps.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

class DrawableUtil {
    companion object {
        /**
         * The drawable tinted with the colour resource. A mutated copy is tinted, so other users of
         * the same resource keep their colour.
         */
        fun createDrawable(context: Context, @DrawableRes drawableRes: Int, @ColorRes colorRes: Int): Drawable? {
            val drawable = ContextCompat.getDrawable(context, drawableRes) ?: return null
            val wrapped = DrawableCompat.wrap(drawable.mutate())
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes))
            return wrapped
        }

        /**
         * Draws the drawable, with any tint set on it, at its intrinsic size (1x1 when it has
         * none) into a new bitmap.
         */
        fun getBitmap(drawable: Drawable): Bitmap {
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1),
                drawable.intrinsicHeight.coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
