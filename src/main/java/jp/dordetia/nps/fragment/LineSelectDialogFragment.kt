/*
 * Shows a full-screen dialog where the user picks a line's type, color, opacity and width, with a
 * live preview, and hands the final choice back when the dialog closes. The newInstance factories
 * pack the starting values into arguments, and setupDialog reads them into the fields and wires
 * the widgets. The color picker, seek bars and spinner each update both a field and the preview.
 * onDismiss then passes the fields to the parent fragment, or else to the activity. An optional
 * checkbox stores a "don't show next time" choice through PreferenceHelper.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentLineSelectDialogBinding
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.view.ColorPickerView

class LineSelectDialogFragment : DialogFragment(), ColorPickerView.OnColorChangeListener,
    SeekBar.OnSeekBarChangeListener {

    /**
     * These fields hold the working selection: setupDialog seeds them from arguments, the widget
     * callbacks overwrite them, and onDismiss reports them.
     */
    private var _lineType: LineType = LineType.NORMAL
    private var _color: MyColor = MyColor.BLUE
    private var _unknownColor: Int? = null
    private var _alpha: Int = 255
    private var _lineWidth: Float = 1f
    private var _generalId: Int? = null
    private var _listener: OnLineChangeListener? = null
    private var _withInvisibleCheckbox = false
    private lateinit var binding: FragmentLineSelectDialogBinding

    /**
     * Receives the final selection on every dismissal, including the back arrow, since the report
     * is made in onDismiss and not by a confirm button.
     */
    interface OnLineChangeListener {
        fun onLineChange(
            lineType: LineType,
            color: MyColor,
            alpha: Int,
            lineWidth: Float,
            generalId: Int? = null
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.CustomDialog)

        binding = FragmentLineSelectDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

        return setupDialog(dialog)
    }

    /**
     * Copies the current fields into fresh arguments under the same keys setupDialog reads, so the
     * shown-again dialog starts from the user's edits rather than the original values.
     */
    fun recreateDialogByScreenRotate() {
        this.dismiss()
        val params = Bundle()
        params.putParcelable(BUNDLE_KEY_LINE_TYPE, _lineType)
        params.putParcelable(BUNDLE_KEY_COLOR, _color)
        _unknownColor?.let {
            params.putInt(BUNDLE_KEY_UNKNOWN_COLOR, it)
        }
        params.putInt(BUNDLE_KEY_ALPHA, _alpha)
        params.putFloat(BUNDLE_KEY_LINE_WIDTH, _lineWidth)
        params.putBoolean(BUNDLE_KEY_SHOW_DONT_DISPLAY_NEXT, _withInvisibleCheckbox)
        _generalId?.let {
            params.putInt(BUNDLE_KEY_GENERAL_ID, it)
        }
        this.arguments = params
        this.show(parentFragmentManager, tag)
    }

    fun setupDialog(dialog: Dialog): Dialog {
        // The ?: fallbacks apply only when arguments is null; with a bundle present, a missing
        // int, float or boolean key reads as the Bundle default (0, 0f, false).
        _lineType = arguments?.getParcelable(BUNDLE_KEY_LINE_TYPE) ?: LineType.NORMAL
        _color = arguments?.getParcelable(BUNDLE_KEY_COLOR) ?: MyColor.BLUE
        // containsKey keeps "no unknown color" as null instead of letting getInt turn it into 0.
        _unknownColor = arguments?.takeIf { it.containsKey(BUNDLE_KEY_UNKNOWN_COLOR) }?.getInt(BUNDLE_KEY_UNKNOWN_COLOR)
        _alpha = arguments?.getInt(BUNDLE_KEY_ALPHA) ?: 255
        _lineWidth = arguments?.getFloat(BUNDLE_KEY_LINE_WIDTH) ?: 1f
        _withInvisibleCheckbox =
            arguments?.getBoolean(BUNDLE_KEY_SHOW_DONT_DISPLAY_NEXT) ?: false
        arguments?.let {
            if (it.containsKey(BUNDLE_KEY_GENERAL_ID)) {
                _generalId = arguments?.getInt(BUNDLE_KEY_GENERAL_ID)
            }
        }
        // A parent fragment takes priority over the activity, and whichever is chosen must
        // implement OnLineChangeListener or the cast throws.
        _listener = if (parentFragment != null) {
            parentFragment as OnLineChangeListener
        } else if (activity != null) {
            requireActivity() as OnLineChangeListener
        } else {
            null
        }

        //toolbar
        binding.dialogHeader?.apply {
            toolbar.title = activity?.getString(R.string.line_select_dialog_title)
        }

        dialog.window?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        binding.dialogHeader?.toolbar?.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader?.toolbar?.setNavigationOnClickListener {
            if (activity is OnLineChangeListener) {
            }
            dialog.dismiss()
        }

        //色表示の設定
        binding.lineView.run {
            lineType = _lineType
            color = _color
            unknownColor = _unknownColor
            colorAlpha = _alpha
            lineWidth = _lineWidth

            binding.colorPicker.run {
                setSelectedColor(_color)
                setAlpha(_alpha)
                setOnColorChangeListener(this@LineSelectDialogFragment)
            }

            // The alpha seek bar's progress is used as the alpha value itself, for example 128 for
            // about half opacity.
            binding.alphaSeekBar.run {
                setProgress(_alpha)
                setOnSeekBarChangeListener(this@LineSelectDialogFragment)
            }
            binding.lineWidthSeekBar.run {
                // The width is truncated to an int for the seek bar, so a starting width of 2.7
                // shows as 2, and any later drag replaces it with a whole number.
                setProgress(_lineWidth.toInt())
                setOnSeekBarChangeListener(this@LineSelectDialogFragment)
            }
        }

        //LineTypeコンボボックスの初期化
        ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item,
            LineType.lineTypes()
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            binding.lineTypeSpinner.run {
                adapter = this@apply
                // Each selection updates both the stored type and the preview, so the last pick is
                // what onDismiss reports.
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, view: View?, position: Int, id: Long
                    ) {
                        val selectedItem = (parent as Spinner).selectedItem as LineType
                        _lineType = selectedItem
                        binding.lineView.lineType = selectedItem
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }
                }

                //前回の値をセット
                setSelection(LineType.lineTypes().indexOf(_lineType))
            }
        }

        //次回から表示しないのチェックボックス
        binding.dontDisplayNextCheckBox.run {
            // Only the second factory's flag, or the first factory's fixed true, makes the
            // checkbox appear.
            visibility = if (_withInvisibleCheckbox) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The checkbox shows the preference inverted: checked means voyageRecordChooseColor is
            // false. The second factory then passes false for the checkbox flag, so the box stays
            // hidden on later openings.
            isChecked = !PreferenceHelper.voyageRecordChooseColor
            setOnCheckedChangeListener { buttonView, isChecked ->
                PreferenceHelper.voyageRecordChooseColor = !isChecked
            }
        }

        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reports before calling super, passing _generalId through unchanged so the receiver can
        // tell which item the line belongs to.
        _listener?.onLineChange(_lineType, _color, _alpha, _lineWidth, _generalId)
        super.onDismiss(dialog)
    }

    companion object {
        const val BUNDLE_KEY_GENERAL_ID = "BUNDLE_KEY_GENERAL_ID"
        const val BUNDLE_KEY_LINE_TYPE = "BUNDLE_KEY_LINE_TYPE"
        const val BUNDLE_KEY_COLOR = "BUNDLE_KEY_COLOR"
        const val BUNDLE_KEY_UNKNOWN_COLOR = "BUNDLE_KEY_UNKNOWN_COLOR"
        const val BUNDLE_KEY_ALPHA = "BUNDLE_KEY_ALPHA"
        const val BUNDLE_KEY_LINE_WIDTH = "BUNDLE_KEY_LINE_WIDTH"
        const val BUNDLE_KEY_SHOW_DONT_DISPLAY_NEXT = "BUNDLE_KEY_SHOW_DONT_DISPLAY_NEXT"

        /**
         * Always shows the don't-display-next checkbox and sets no unknown color. Its default
         * color is RED, while setupDialog falls back to BLUE only when there are no arguments.
         */
        fun newInstance(
            generalId: Int? = null,
            lineType: LineType = LineType.NORMAL,
            color: MyColor = MyColor.RED,
            alpha: Int = 255,
            lineWidth: Float = 3f,
        ): LineSelectDialogFragment {
            return LineSelectDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_KEY_LINE_TYPE, lineType)
                    putParcelable(BUNDLE_KEY_COLOR, color)
                    putInt(BUNDLE_KEY_ALPHA, alpha)
                    putFloat(BUNDLE_KEY_LINE_WIDTH, lineWidth)
                    putBoolean(BUNDLE_KEY_SHOW_DONT_DISPLAY_NEXT, true)
                    generalId?.let {
                        putInt(BUNDLE_KEY_GENERAL_ID, it)
                    }
                }
            }
        }

        /**
         * Shows the checkbox only when the caller asks for it and the preference is still true, so
         * after the user opts out it stays hidden.
         */
        fun newInstance(
            lineType: LineType,
            color: MyColor,
            alpha: Int,
            unknownColor: Int?,
            lineWidth: Float,
            withInvisibleCheckbox: Boolean = false
        ): LineSelectDialogFragment {
            return LineSelectDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_KEY_LINE_TYPE, lineType)
                    putParcelable(BUNDLE_KEY_COLOR, color)
                    unknownColor?.let {
                        putInt(BUNDLE_KEY_UNKNOWN_COLOR, it)
                    }

                    putInt(BUNDLE_KEY_ALPHA, alpha)
                    putFloat(BUNDLE_KEY_LINE_WIDTH, lineWidth)
                    putBoolean(
                        BUNDLE_KEY_SHOW_DONT_DISPLAY_NEXT,
                        withInvisibleCheckbox && PreferenceHelper.voyageRecordChooseColor
                    )
                }
            }
        }
    }

    /**
     * Called by the color picker. It keeps the chosen color for onDismiss and repaints the
     * preview.
     */
    override fun onChangeColor(color: MyColor) {
        _color = color
        binding.lineView?.run {
            this.color = color
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Returns early when the fragment holds no dialog, so seek-bar callbacks made then change
        // no fields.
        if (this.dialog == null) {
            return
        }
        // The two seek bars share this listener, so the seekBar argument selects the field. Alpha
        // also goes to the color picker, keeping its display in step with the preview.
        if (seekBar == binding.alphaSeekBar) {
            _alpha = progress
            binding.colorPicker.setAlpha(_alpha)
            binding.lineView.colorAlpha = _alpha
        } else if (seekBar == binding.lineWidthSeekBar) {
            _lineWidth = progress.toFloat()
            binding.lineView.lineWidth = _lineWidth
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
