/*
 * Downloads the S-Guide zip of one map area from StubServer through SGuideUtil, then opens
 * SGuideImageViewerActivity with a page name in the SGUIDE_FILENAME extra, once for a page the zip
 * holds and once for one it lacks. The download must come first, since the viewer reads its page
 * from that zip. open waits on either outcome: a shown error message or a loaded image.
 */
package jp.dordetia.nps

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import jp.dordetia.nps.stubserver.StubServer
import jp.dordetia.nps.util.SGuideUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The S-Guide page of a spot, as MainActivity.showSGuide opens it, read from the S-Guide zip of a
 *  downloaded map area. */
@RunWith(RobolectricTestRunner::class)
class SGuideImageViewerActivityTest {
    private fun image(a: SGuideImageViewerActivity) = a.findViewById<ImageView>(R.id.imageView)!!
    private fun message(a: SGuideImageViewerActivity) = a.findViewById<TextView>(R.id.messageTextView)!!

    /**
     * The wait ends on the first of three things: the message leaves GONE, the image gets a
     * drawable, or 10 seconds pass. The activity is returned in each case, so a timeout shows up
     * only in the caller's asserts.
     */
    private fun open(fileName: String): SGuideImageViewerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SGuideImageViewerActivity::class.java)
            .putExtra("SGUIDE_FILENAME", fileName)
        val activity = Robolectric.buildActivity(SGuideImageViewerActivity::class.java, intent).setup().get()
        val until = System.currentTimeMillis() + 10_000
        while (message(activity).visibility == View.GONE &&
            image(activity).drawable == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    @Test
    fun showsAPageOfADownloadedAreaAndAnErrorForAMissingOne() {
        StubServer.ensureStarted()
        // The tile of zoom 8 around Tokyo Bay holds the spots with pages sg_001.png and sg_002.png.
        assertTrue(offMain { SGuideUtil.downloadSguideZip(RuntimeEnvironment.getApplication(), "8_227_101") })

        val shown = open("sg_002.png")
        assertEquals(View.VISIBLE, image(shown).visibility)
        assertNotNull(image(shown).drawable)
        assertEquals(View.GONE, message(shown).visibility)

        // sg_999.png is not among the area's pages sg_001.png and sg_002.png, so the viewer hides
        // the image and shows its error text.
        val missing = open("sg_999.png")
        assertEquals(View.GONE, image(missing).visibility)
        assertEquals("読み込みエラー", message(missing).text.toString())
    }
}
