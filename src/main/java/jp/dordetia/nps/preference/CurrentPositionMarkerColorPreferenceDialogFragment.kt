/*
 * Lets the user pick a marker colour for a CurrentPositionMarkerColorPreference. The picker starts
 * on the preference's stored colour, and each change is only remembered in _selectedColor.
 * onDialogClosed writes that colour back when the dialog closes positively and the preference's
 * change listener accepts it.
 */
package jp.dordetia.nps.preference

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.preference.PreferenceDialogFragmentCompat
import jp.dordetia.nps.databinding.FragmentCurrentPositionMarkerColorDialogBinding
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.view.CurrentPositionMarkerColorPickerView

/**
 * 現在位置マーカーの色選択ダイアログ。タッチで選んだ色が OK で保存される。
 */
class CurrentPositionMarkerColorPreferenceDialogFragment : PreferenceDialogFragmentCompat() {
    companion object {
        /**
         * The key under ARG_KEY is how PreferenceDialogFragmentCompat finds the preference that
         * the casts below depend on.
         */
        fun newInstance(key: String): CurrentPositionMarkerColorPreferenceDialogFragment {
            val fragment = CurrentPositionMarkerColorPreferenceDialogFragment()
            val bundle = Bundle()
            bundle.putString(ARG_KEY, key)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null until the picker reports a change, so closing with OK without touching the picker
     * stores nothing.
     */
    private var _selectedColor: MyColor? = null

    override fun onCreateDialogView(context: Context): View {
        val binding = FragmentCurrentPositionMarkerColorDialogBinding.inflate(LayoutInflater.from(context))
        // The preference must be a CurrentPositionMarkerColorPreference, or this cast throws.
        binding.colorPicker.setSelectedColor(MyColor.fromInt((preference as CurrentPositionMarkerColorPreference).getValue()))
        binding.colorPicker.setOnColorChangeListener(object : CurrentPositionMarkerColorPickerView.OnColorChangeListener {
            override fun onChangeColor(color: MyColor) {
                _selectedColor = color
            }
        })
        return binding.root
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val color = _selectedColor ?: return
        val preference = preference as CurrentPositionMarkerColorPreference
        // A change listener returning false vetoes the choice and keeps the stored value.
        if (positiveResult && preference.callChangeListener(color.value)) {
            preference.setValue(color.value)
        }
    }
}
