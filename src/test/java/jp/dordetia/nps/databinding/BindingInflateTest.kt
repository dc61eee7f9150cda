/*
 * Inflates every generated view binding under the app theme and reports each one that fails, so a
 * layout and its binding cannot drift apart unseen. Binding classes are found by listing the
 * Binding.java sources and are loaded by reflection. Each one is inflated with its one-argument
 * inflate, whose root must come back with no parent.
 */
package jp.dordetia.nps.databinding

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import jp.dordetia.nps.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {

    /** Every binding class inflates its layout: a missing view or one of another class fails bind(). */
    @Test
    fun everyBindingInflatesItsLayout() {
        // The app theme lets theme attributes in the layouts resolve.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar)
        // <fragment> tags need a FragmentActivity; an empty frame with the same id stands in for them.
        val inflater = LayoutInflater.from(context).cloneInContext(context).apply {
            // The factory turns each fragment tag into a FrameLayout with the same attributes, and
            // leaves every other tag to the normal inflation.
            factory2 = object : LayoutInflater.Factory2 {
                override fun onCreateView(parent: View?, name: String, ctx: Context, attrs: AttributeSet): View? =
                    if (name == "fragment") FrameLayout(ctx, attrs) else null

                override fun onCreateView(name: String, ctx: Context, attrs: AttributeSet): View? =
                    onCreateView(null, name, ctx, attrs)
            }
        }
        // The path is relative to the working directory, so the test must run from the module
        // root.
        val bindings = File("src/main/java/jp/dordetia/nps/databinding").list()!!
            .filter { it.endsWith("Binding.java") }.map { it.removeSuffix(".java") }.sorted()
        // The count pins the set of bindings, so adding or removing a layout shows up here.
        assertEquals(75, bindings.size)
        val failures = bindings.mapNotNull { name ->
            try {
                val binding = Class.forName("jp.dordetia.nps.databinding.$name")
                    .getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
                // inflate without a parent must leave the root detached.
                if (binding.root.parent == null) null else "$name: root attached"
            } catch (e: java.lang.reflect.InvocationTargetException) {
                "$name: ${e.targetException}"
            }
        }
        // Comparing with an empty string puts every failure into the assertion message at once.
        assertEquals("", failures.joinToString("\n"))
    }
}
