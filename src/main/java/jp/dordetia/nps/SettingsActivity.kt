/*
 * Hosts the app's settings screen, with a preference fragment that reads and writes the "prefs"
 * file. The activity adds SettingsFragment once, then returns RESULT_OK when the user leaves by
 * the up button or the back key. The fragment links the knot and km/h speed fields so that saving
 * one writes the converted value into the other, and it uses the display-format list to choose
 * which of the two is shown. It gates the AIS switch behind a subscription check. It listens to
 * Billing only between onStart and onStop, so a purchase refreshes the premium star and the AIS
 * switch while the screen is visible.
 */
package jp.dordetia.nps

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.math.BigDecimal
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivitySettingsBinding
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.preference.CurrentPositionMarkerColorPreference
import jp.dordetia.nps.preference.CurrentPositionMarkerColorPreferenceDialogFragment
import jp.dordetia.nps.text.DecimalDigitsInputFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsActivity : BaseActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // only added on first creation; replacing it again would throw away the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // ActionBarのBack
                setResult(Activity.RESULT_OK)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super.onKeyDown runs for every key, but false is returned whatever happens; only the back
     * key sets RESULT_OK and finishes.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        return false
    }

    class SettingsFragment : PreferenceFragmentCompat(), Billing.BillingListener {
        /**
         * Tag used both to show the custom dialog and to detect one already open in
         * onDisplayPreferenceDialog.
         */
        private val DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG"

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Set before setPreferencesFromResource so the inflated preferences are bound to the
            // "prefs" file rather than the default one.
            preferenceManager.sharedPreferencesName = "prefs"
            setPreferencesFromResource(R.xml.preferences, rootKey)

            updatePremiumStarVisible()

            val editTextMMSI: EditTextPreference? = preferenceManager.findPreference("hiddenMMSI")
            // The bind listener runs each time the edit dialog's EditText is created, so hint and
            // input type are applied on every open.
            editTextMMSI?.setOnBindEditTextListener {
                it.hint = "MMSI"
                it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            }

            val editTextNavigationSpeedKnot: EditTextPreference? = preferenceManager.findPreference("navigationSpeedOfOwnShipKnot")
            editTextNavigationSpeedKnot?.setOnBindEditTextListener {
                it.hint = "航行速度(knot)"
                it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                val maxDigits = 5
                val precision = 3
                // Assigning filters replaces any filters already on the field with this single
                // one.
                it.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(maxDigits, precision))
            }
            val editTextNavigationSpeedKMH: EditTextPreference? = preferenceManager.findPreference("navigationSpeedOfOwnShipKMH")
            editTextNavigationSpeedKMH?.setOnBindEditTextListener {
                it.hint = "航行速度(km/h)"
                it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                val maxDigits = 5
                val precision = 3
                it.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(maxDigits, precision))
            }
            // Returning true lets the knot value itself be saved, while the converted km/h string
            // is shown on the other preference and committed synchronously under its key. Example:
            // "10" gives 10 × 1852 / 1000 = 18.52, stored as "18.52". Empty input clears both
            // fields.
            editTextNavigationSpeedKnot?.setOnPreferenceChangeListener { _, newValue ->
                // knot -> km/h
                val text =
                    if ((newValue as String).isNotEmpty()) {
                        BigDecimal(newValue).multiply(BigDecimal(1852.0)).divide(BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).let {
                            String.format("%.2f", it)
                        }
                    } else {
                        ""
                    }
                editTextNavigationSpeedKMH?.text = text
                preferenceManager.sharedPreferences!!.edit().putString("navigationSpeedOfOwnShipKMH", text).commit()
                true
            }
            // The division takes scale 2 with HALF_UP because dividing by 1852 often does not
            // terminate, and BigDecimal.divide without a scale would throw. Example: "10" gives
            // 10000 / 1852 = 5.3995…, rounded to "5.40". "18.52" gives exactly "10.00".
            editTextNavigationSpeedKMH?.setOnPreferenceChangeListener { _, newValue ->
                // km/h -> knot
                val text =
                    if ((newValue as String).isNotEmpty()) {
                        BigDecimal(newValue).multiply(BigDecimal("1000")).divide(BigDecimal(1852.0), 2, BigDecimal.ROUND_HALF_UP).let {
                            String.format("%.2f", it)
                        }
                    } else {
                        ""
                    }
                editTextNavigationSpeedKnot?.text = text
                preferenceManager.sharedPreferences!!.edit().putString("navigationSpeedOfOwnShipKnot", text).commit()
                true
            }
            val formatPref: ListPreference? = preferenceManager.findPreference("speedDistanceDisplayFormat")
            // Exactly one speed field is visible, chosen from the stored format; the change
            // listener below keeps that in step when the list changes.
            val isKilometerMode = PreferenceHelper.speedDistanceDisplayFormatIsMeter
            editTextNavigationSpeedKnot?.isVisible = !isKilometerMode
            editTextNavigationSpeedKMH?.isVisible = isKilometerMode
            formatPref?.setOnPreferenceChangeListener { _, newValue ->
                val v = newValue == "meter"
                editTextNavigationSpeedKnot?.isVisible = !v
                editTextNavigationSpeedKMH?.isVisible = v
                true
            }

            if (MyEnvironment.enableAis) {
                val switchDisplayAIS: SwitchPreferenceCompat? = preferenceManager.findPreference("displayAIS")
                // The listener always returns true, so the switch's new value is stored first. If
                // subscribed, displayAISOffFromUser is set to the inverse of the new value. If
                // not, the switch is turned back off and the registration dialog is shown, both
                // posted to the main thread because they touch the UI.
                switchDisplayAIS?.setOnPreferenceChangeListener { _, newValue ->
                    Log.d(SettingsActivity::class.simpleName, "displayAIS newValue = ${if (newValue as Boolean) "true" else "false" }")
                    Billing.subscribedExecute({
                        PreferenceHelper.displayAISOffFromUser = !(newValue)
                    }, {
                        GlobalScope.launch(Dispatchers.Main) {
                            switchDisplayAIS?.isChecked = false
                            Billing.showRegistDialog(childFragmentManager)
                        }
                    })
                    true
                }
            }

            val autoLock: ListPreference? = preferenceManager.findPreference("displayAutoLock")
            autoLock?.setOnPreferenceChangeListener { _, newValue ->
                (activity as? BaseActivity)?.updateAutoLock((newValue == "1"))
                true
            }

            // 現在位置マーカーカラー選択
            val colorPref = preferenceManager.findPreference<CurrentPositionMarkerColorPreference>("currentPositionMarkerColor")
            // The Int value is pushed into the preference by setValue before returning true.
            colorPref?.setOnPreferenceChangeListener { _, newValue ->
                colorPref?.setValue(newValue as Int)
                true
            }
        }

        /**
         * The star icon sits on the category that contains the AIS switch. When r is true the icon
         * is cleared without asking Billing; null or false makes Billing decide between the empty
         * icon and the star.
         */
        private fun updatePremiumStarVisible(r: Boolean? = null) { // r が null なら課金状態を問い合わせて決める
            val categoryPref = preferenceManager.findPreference<SwitchPreferenceCompat>("displayAIS")?.parent
            categoryPref?.also { category ->
                if (r == true) {
                    category.setIcon(R.drawable.empty)
                } else {
                    Billing.subscribedExecute( {
                        Log.d(SettingsActivity::class.simpleName, "updatePremiumStarVisible: star invisible")
                        category.setIcon(R.drawable.empty)
                    }, {
                        Log.d(SettingsActivity::class.simpleName, "updatePremiumStarVisible: star visible")
                        category.setIcon(R.drawable.ic_premium_star)
                    })
                }
            }
        }
        /**
         * Called by Billing after a purchase. It clears the star directly, skipping the
         * subscription query, and resyncs the switch with the stored displayAIS value on the main
         * thread.
         */
        override fun purchased() {
            if (MyEnvironment.enableAis) {
                Log.d(SettingsActivity::class.simpleName, "displayAIS: ${if (PreferenceHelper.displayAIS) "true" else "false" }")
                val switchDisplayAIS: SwitchPreferenceCompat? = preferenceManager.findPreference("displayAIS")
                GlobalScope.launch(Dispatchers.Main) {
                    updatePremiumStarVisible(true)
                    switchDisplayAIS?.isChecked = PreferenceHelper.displayAIS
                }
            }
        }

        override fun onStart() {
            super.onStart()
            // Registered here and removed in onStop, so purchase callbacks only reach the fragment
            // while it is started.
            Billing.addListener(this)
        }

        override fun onStop() {
            super.onStop()
            Billing.removeListener(this)
        }

        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        }

        /**
         * Only CurrentPositionMarkerColorPreference gets the custom dialog; every other preference
         * type falls through to the default dialog handling.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            // 二重起動防止
            if (parentFragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
                return
            }
            val dialogFragment: DialogFragment? = when (preference) {
                is CurrentPositionMarkerColorPreference -> {
                    CurrentPositionMarkerColorPreferenceDialogFragment.newInstance(preference.key)
                }
                else -> null
            }
            if (dialogFragment != null) {
                // The target fragment is how the dialog reaches back to this fragment to find its
                // preference by key.
                dialogFragment.setTargetFragment(this, 0)
                dialogFragment.show(parentFragmentManager, DIALOG_FRAGMENT_TAG)
            } else {
                super.onDisplayPreferenceDialog(preference)
            }
        }

    }
}
