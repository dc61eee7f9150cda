/*
 * Spinner adapter over (Int key, String label) pairs. Both the closed view and the dropdown show
 * the label centred, and getPosition maps a key back to its index so a caller can select an entry
 * by key.
 */
package jp.dordetia.nps.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class KeyValuePairArrayAdapter : ArrayAdapter<Pair<Int, String>> {


    constructor(context: Context, textViewResourceId: Int) : super(context, textViewResourceId) {}

    /**
     * Uses the platform simple_spinner_item layout, whose root is a TextView as the casts below
     * require.
     */
    constructor(context: Context, objects: List<Pair<Int, String>>) : super(
        context,
        android.R.layout.simple_spinner_item,
        objects
    ) {
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val data = getItem(position)!!
        view.text = data.second
        view.gravity = Gravity.CENTER
        return view
    }

    override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        val data = getItem(position)!!
        view.text = data.second
        view.gravity = Gravity.CENTER
        return view
    }

    /**
     * Linear scan that returns the first index whose key matches, or -1 when the key is absent or
     * the adapter is empty.
     */
    fun getPosition(key: Int): Int {
        var result = -1
        val count = count
        if (count > 0) {
            for (i in 0 until count) {
                val data = getItem(i)!!
                if (data.first == key) {
                    result = i
                    break
                }
            }
        }
        return result
    }
}
