/*
 * Checks the layer setting dialog and the layer time control on the shared host. The dialog tests
 * lay out its RecyclerView by hand and read switch states per row. They compare these with
 * PreferenceHelper.layerSetting and with the purchases set through BillingClient.Testing, which
 * the @After method clears so ownPremium does not carry over. The time-control test walks through
 * tidal mode, the date picker and wind mode, reading each change as the last entry of the host's
 * calls list.
 */
package jp.dordetia.nps.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import jp.dordetia.nps.ownPremium
import jp.dordetia.nps.R
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.stubserver.StubServer
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LayerDialogsTest {
    private val host = PremiumTestHost.start()

    @After
    fun unpaid() = BillingClient.Testing.setOwnedPurchases(emptyList())

    /**
     * Measures the list and lays it out at 1000×5000 so the rows up to position 3 get view
     * holders. The !! fails the test if a row is not bound.
     */
    private fun LayerSettingDialogFragment.row(position: Int): View {
        val rows = view<RecyclerView>(R.id.recyclerView)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 5000)
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun layersToggleAndPaidLayersStayLockedWhileUnpaid() {
        val before = PreferenceHelper.layerSetting.mypoint
        val dialog = show(LayerSettingDialogFragment(), host.supportFragmentManager)
        fun row(position: Int) = dialog.row(position)
        // 潮汐 (tyouseki) needs the subscription
        assertFalse(row(3).findViewById<Switch>(R.id.toggleSwitch)!!.isEnabled)
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.premiumImage)!!.visibility)
        val mypoint = row(0).findViewById<Switch>(R.id.toggleSwitch)!!
        assertTrue(mypoint.isEnabled)
        // The switch is marked pressed before the click, as a real touch would leave it.
        mypoint.isPressed = true
        mypoint.performClick()
        // After the dialog is left through the toolbar back button, the host has received exactly
        // one layerSetting call and the mypoint flag is flipped.
        dialog.tapBack()
        assertEquals(!before, PreferenceHelper.layerSetting.mypoint)
        assertFalse(PreferenceHelper.layerSetting.tyouseki())
        assertEquals(listOf("layerSetting"), host.calls)
    }

    @Test
    fun paidLayersUnlockWhenSubscribed() {
        ownPremium()
        val dialog = show(LayerSettingDialogFragment(), host.supportFragmentManager)
        // The purchase state arrives asynchronously, so the test waits for the switch to become
        // enabled.
        waitUntil { dialog.row(3).findViewById<Switch>(R.id.toggleSwitch)!!.isEnabled }
        assertEquals(View.GONE, dialog.row(3).findViewById<View>(R.id.premiumImage)!!.visibility)
    }

    @Test
    fun tidalSliderAndDateAndWindTimesFromTheServer() {
        StubServer.ensureStarted()
        val control = LayerTimeControlFragment()
        // The control is a plain fragment. It is added to the content view with commitNow so that
        // requireView works at once.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, control).commitNow()
        val root = control.requireView()

        control.setMode(LayerTimeControlFragment.Mode.TIDAL)
        // The expected tidal time is the current time rounded up to the next whole hour unless the
        // minute is already 0. For example, 10:20 gives 11:00, formatted as yyyyMMddHH.
        val hour = Calendar.getInstance().apply { if (get(Calendar.MINUTE) != 0) add(Calendar.HOUR_OF_DAY, 1) }
        assertEquals("tidal " + SimpleDateFormat("yyyyMMddHH").format(hour.time), host.calls.last())
        root.findViewById<View>(R.id.dateTimeLayout)!!.performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Whatever the current time is, the expected call after picking a date ends in hour 12,
        // and the label shows the date with slashes.
        picker.updateDate(2026, Calendar.MARCH, 5)
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("tidal 2026030512", host.calls.last())
        assertEquals("2026/03/05", root.findViewById<TextView>(R.id.dateTextView)!!.text.toString())

        control.setMode(LayerTimeControlFragment.Mode.WIND_SPEED)
        waitUntil { host.calls.last().startsWith("wind") }
        // Integer division floors the epoch seconds to the hour, for example 7,205 becomes 7,200.
        val now = System.currentTimeMillis() / 1000 / 3600 * 3600
        assertEquals("wind $now", host.calls.last())
        // The slider's maximum is 6 + 48 steps.
        assertEquals(6 + 48, root.findViewById<SeekBar>(R.id.seekBar)!!.max)
        root.findViewById<View>(R.id.nextLayout)!!.performClick()
        // Next moves the wind time on by exactly 3600 seconds.
        assertEquals("wind ${now + 3600}", host.calls.last())
    }
}
