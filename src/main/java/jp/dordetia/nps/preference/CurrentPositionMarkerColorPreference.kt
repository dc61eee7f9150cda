/*
 * Stores the current-position marker colour as an int under this preference's key and shows that
 * colour's arrow image in the settings row. setValue persists the value and calls notifyChanged,
 * so the row is bound again and onBindViewHolder picks the new image. Missing values fall back to
 * MyColor.RED.value.
 */
package jp.dordetia.nps.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.PreferenceCurrentPositionMarkerColorBinding
import jp.dordetia.nps.map.MyColor

/**
 * 現在位置マーカーの色の設定。値は MyColor.value (Int) で保存され、行には選択中の色の矢印を表示する。
 * A tap opens CurrentPositionMarkerColorPreferenceDialogFragment (SettingsActivity).
 */
class CurrentPositionMarkerColorPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    init {
        // The row layout has to contain the view that the binding exposes as markerImage.
        layoutResource = R.layout.preference_current_position_marker_color
    }

    fun getValue(): Int {
        return getPersistedInt(MyColor.RED.value)
    }

    fun setValue(value: Int) {
        persistInt(value)
        notifyChanged()
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // A stored value wins over the XML default, which only counts while nothing is stored.
        setValue(getPersistedInt(defaultValue as? Int ?: MyColor.RED.value))
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInt(index, MyColor.RED.value)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val binding = PreferenceCurrentPositionMarkerColorBinding.bind(holder.itemView)
        // Colours without an arrowResource leave the image as it was; the first element of the
        // pair is the image shown.
        MyColor.fromInt(getValue()).arrowResource?.let { binding.markerImage.setImageResource(it.first) }
    }
}
