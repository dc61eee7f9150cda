/*
 * Drives the preferences of SettingsActivity's SettingsFragment: the speed editor in knots or
 * km/h, the unit list, the marker colour picker and the AIS switch while unpaid. Dialogs are
 * reached through ShadowDialog or the fragment managers. Every click is followed by idle, so
 * dialog and preference work queued on the main looper has run before the asserts.
 */
package jp.dordetia.nps

import android.app.Dialog
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import jp.dordetia.nps.fragment.PremiumRegistDialogFragment
import jp.dordetia.nps.fragment.idle
import jp.dordetia.nps.fragment.shown
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.preference.CurrentPositionMarkerColorPreference
import jp.dordetia.nps.view.CurrentPositionMarkerColorPickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity
     * and fragment.
     */
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val settings = activity.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment

    /**
     * Accepting through the positive button is what commits a dialog's value; idle lets the result
     * reach the preference.
     */
    private fun confirm(dialog: Dialog) {
        (dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun speedIsStoredInBothUnitsAndTheEditorFollowsTheUnit() {
        val format = settings.findPreference<ListPreference>("speedDistanceDisplayFormat")!!
        val knot = settings.findPreference<EditTextPreference>("navigationSpeedOfOwnShipKnot")!!
        val kmh = settings.findPreference<EditTextPreference>("navigationSpeedOfOwnShipKMH")!!
        assertTrue(knot.isVisible)
        knot.performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<EditText>(android.R.id.edit)!!.setText("10")
        confirm(ShadowDialog.getLatestDialog())
        // 10 knots times 1.852 gives 18.52 km/h, which is stored in the km/h preference and also
        // shown as that editor's text.
        assertEquals(18.52f, PreferenceHelper.navigationSpeedOfOwnShipKMH)
        assertEquals("18.52", kmh.text)

        format.performClick()
        idle()
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        // The row is chosen by the index of the value "meter", so the test does not depend on the
        // order of the list entries.
        list.listView.performItemClick(null, format.findIndexOfValue("meter"), 0)
        idle()
        assertTrue(PreferenceHelper.speedDistanceDisplayFormatIsMeter)
        // In meters mode, only the km/h editor is visible and the knot editor is hidden.
        assertTrue(kmh.isVisible)
        assertFalse(knot.isVisible)
    }

    @Test
    fun markerColourIsPickedAndStored() {
        settings.findPreference<CurrentPositionMarkerColorPreference>("currentPositionMarkerColor")!!.performClick()
        idle()
        // The colour preference's dialog is found by the tag the preference library uses for its
        // dialog fragment in the parent manager.
        val dialog = (settings.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog!!
        val picker = dialog.findViewById<CurrentPositionMarkerColorPickerView>(R.id.colorPicker)!!
        // The touch lands at the centre of the first cell of the second row: x is paddingLeft +
        // size/2 and y is paddingTop + size + margin + size/2. For example, a size of 40 px and a
        // margin of 8 px put y at paddingTop + 68.
        val size = activity.resources.getDimensionPixelSize(R.dimen.color_picker_oval_size).toFloat()
        val margin = activity.resources.getDimensionPixelSize(R.dimen.current_position_marker_color_picker_item_mergin)
        // five a row: BLUE is the first of the second row, inside the picker's padding
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.paddingLeft + size / 2, picker.paddingTop + size + margin + size / 2, 0))
        // The stored colour is checked only after the dialog has been accepted.
        confirm(dialog)
        assertEquals(MyColor.BLUE, PreferenceHelper.currentPositionMarkerColor)
    }

    @Test
    fun aisSwitchWhileUnpaidOpensTheRegistration() {
        val ais = settings.findPreference<SwitchPreferenceCompat>("displayAIS")!!
        // Starting unchecked makes the click an attempt to turn AIS on.
        ais.isChecked = false
        ais.performClick()
        idle()
        // Without a purchase the switch stays off, and the registration dialog is expected in the
        // fragment's child manager instead.
        assertFalse(ais.isChecked)
        settings.childFragmentManager.shown<PremiumRegistDialogFragment>()
    }
}
