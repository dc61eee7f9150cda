package jp.dordetia.nps

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric: `mvn -B -Pstart test` runs only this (the normal test run
 * leaves it out). SplashActivity comes from its launcher intent and runs its launch chain against
 * the stand-in server; where a screen waits for the user, the tap is made and said; MainActivity
 * follows until its map has a style. Each screen is saved under target/start/ as a PNG (Robolectric's
 * native graphics) and as its view tree in text. Nothing is bought: premium stays locked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        var count = 0
        val main = AppStart(say = { println("[start] $it") }, screen = { name, view ->
            val base = File(out, "%02d-%s".format(++count, name))
            save(view, base)
            println("[start] screen $name: ${base.path}.png, ${base.path}.txt")
        }).launch()
        println("[start] ${main.javaClass.simpleName} is up with its map, premium locked")
    }

    private fun save(view: View, base: File) {
        if (view.width == 0 || view.height == 0) {
            val metrics = view.resources.displayMetrics
            view.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("${base.path}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("${base.path}.txt").writeText(buildString { tree(view, 0) })
    }

    private fun StringBuilder.tree(view: View, depth: Int) {
        if (view.visibility == View.GONE) return
        append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) {
            try { append(" #").append(view.resources.getResourceEntryName(view.id)) } catch (_: Resources.NotFoundException) {}
        }
        append(" [${view.left},${view.top} ${view.width}x${view.height}]")
        if (view.visibility == View.INVISIBLE) append(" invisible")
        if (view is TextView && view.text.isNotEmpty()) append(" \"").append(view.text.toString().replace("\n", "\\n")).append('"')
        append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) tree(view.getChildAt(i), depth + 1)
    }
}
