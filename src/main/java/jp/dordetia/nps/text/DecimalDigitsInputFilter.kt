package jp.dordetia.nps.text

import android.text.InputFilter
import android.text.Spanned

/**
 * 数値入力の桁数制限。整数部は maxDigits 桁まで、小数部は precision 桁まで。
 * The edit is refused as a whole when the resulting text would not fit.
 */
class DecimalDigitsInputFilter(maxDigits: Int, precision: Int) : InputFilter {
    private val _pattern = Regex("-?[0-9]{0,$maxDigits}(\\.[0-9]{0,$precision})?")

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.substring(start, end) + dest.substring(dend)
        return if (_pattern.matches(result)) null else ""
    }
}
