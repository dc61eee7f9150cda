/*
 * Shows a full-screen dialog for choosing a map spot icon, its colour and its alpha, and reports
 * the choice when the dialog is dismissed. The starting selection travels in the arguments bundle:
 * setupDialog copies it into the fields and wires the colour picker, alpha seek bar and icon
 * picker to this fragment. The picker and seek bar callbacks then update the fields and keep the
 * other views in step. onCreateDialog must inflate the binding before setupDialog or any callback
 * touches it.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R
import jp.dordetia.nps.databinding.FragmentIconSelectDialogBinding
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon
import jp.dordetia.nps.view.ColorPickerView
import jp.dordetia.nps.view.IconPickerView

/**
 * アイコン選択ダイアログ
 */
class IconSelectDialogFragment : DialogFragment(), ColorPickerView.OnColorChangeListener,
    SeekBar.OnSeekBarChangeListener, IconPickerView.OnIconChangeListener {

    /**
     * Assigned only in onCreateDialog, so setupDialog and every change callback depend on that
     * having run first.
     */
    private lateinit var binding: FragmentIconSelectDialogBinding

    private var _icon = MySpotIcon.FLAG
    private var _color: MyColor = MyColor.BLUE
    /**
     * Null means the arguments held no unknown-colour key; the value is handed to the icon picker
     * unchanged.
     */
    private var _unknownColor: Int? = null
    private var _alpha: Int = 255
    /**
     * Chosen in setupDialog and used only by onDismiss to deliver the result.
     */
    private var _listener: OnIconChangeListener? = null

    interface OnIconChangeListener {
        fun onIconChange(icon: MySpotIcon, color: MyColor, alpha: Int)
    }

    companion object {
        const val BUNDLE_KEY_ICON = "BUNDLE_KEY_ICON"
        const val BUNDLE_KEY_COLOR = "BUNDLE_KEY_COLOR"
        const val BUNDLE_KEY_UNKNOWN_COLOR = "BUNDLE_KEY_UNKNOWN_COLOR"
        const val BUNDLE_KEY_ALPHA = "BUNDLE_KEY_ALPHA"

        /**
         * When unknownColor is null its key is left out of the bundle. setupDialog's containsKey
         * check then reads it back as null rather than as getInt's default of 0.
         */
        fun newInstance(
            icon: MySpotIcon,
            color: MyColor,
            alpha: Int,
            unknownColor: Int?
        ): IconSelectDialogFragment =
            IconSelectDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BUNDLE_KEY_ICON, icon)
                    putParcelable(BUNDLE_KEY_COLOR, color)
                    unknownColor?.let {
                        putInt(BUNDLE_KEY_UNKNOWN_COLOR, it)
                    }
                    putInt(BUNDLE_KEY_ALPHA, alpha)
                }
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.CustomDialog)
        binding = FragmentIconSelectDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        return setupDialog(dialog)
    }

    /**
     * 画面回転対応用のダイアログ作り直し
     */
    fun recreateDialogByScreenRotate() {
        this.dismiss()

        // The live selection is written into fresh arguments so that setupDialog restores it when
        // show creates the dialog again.
        val args = Bundle().apply {
            putParcelable(BUNDLE_KEY_ICON, _icon)
            putParcelable(BUNDLE_KEY_COLOR, _color)
            val unColor = _unknownColor
            if (unColor != null) {
                putInt(BUNDLE_KEY_UNKNOWN_COLOR, unColor)
            }
            putInt(BUNDLE_KEY_ALPHA, _alpha)
        }
        this.arguments = args

        this.show(
            parentFragmentManager,
            this.tag
        )
    }

    fun setupDialog(dialog: Dialog): Dialog {
        _icon = arguments?.getParcelable(BUNDLE_KEY_ICON) ?: MySpotIcon.FLAG
        _color = arguments?.getParcelable(BUNDLE_KEY_COLOR) ?: MyColor.BLUE
        // キーが無い場合は未指定(null)として扱う
        _unknownColor = arguments?.takeIf { it.containsKey(BUNDLE_KEY_UNKNOWN_COLOR) }
            ?.getInt(BUNDLE_KEY_UNKNOWN_COLOR)
        // A missing alpha key gives 0 from getInt, and only a null bundle gives 255.
        _alpha = arguments?.getInt(BUNDLE_KEY_ALPHA) ?: 255
        // A parent fragment takes precedence over the activity. Whichever host is picked must
        // implement OnIconChangeListener, because the cast is not checked.
        _listener = if (parentFragment != null) {
            parentFragment as OnIconChangeListener
        } else if (activity != null) {
            activity as OnIconChangeListener
        } else null

        binding.dialogHeader?.toolbar?.title = activity?.getString(R.string.icon_select_dialog_title)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        binding.dialogHeader?.toolbar?.setNavigationIcon(R.drawable.ic_back)
        binding.dialogHeader?.toolbar?.setNavigationOnClickListener {
            // This branch is empty, so the back button only dismisses, and onDismiss still reports
            // the current selection.
            if (activity is OnIconChangeListener) {
                //Activityのとき
            }
            dialog.dismiss()
        }

        // Old-style icons skip preselecting a colour in the colour picker.
        if (!_icon.isOldIcon()) {
            // 選択色の設定
            binding.colorPicker.setSelectedColor(_color)
        }

        binding.colorPicker.setAlpha(_alpha)
        binding.colorPicker.setOnColorChangeListener(this)
        binding.alphaSeekBar.progress = _alpha
        binding.alphaSeekBar.setOnSeekBarChangeListener(this)
        binding.iconPicker.setSelectedIcon(_icon)
        binding.iconPicker.setColor(_color)
        binding.iconPicker.setUnknownColor(_unknownColor)
        binding.iconPicker.setAlpha(_alpha)
        binding.iconPicker.setOnIconChangeListener(this)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The selection is reported only here, once for each dismissal, whichever way the dialog
        // was closed.
        _listener?.onIconChange(_icon, _color, _alpha)
        super.onDismiss(dialog)
    }

    override fun onChangeColor(color: MyColor) {
        _color = color
        binding.iconPicker.setColor(_color)
        // 選択されたアイコンが旧アイコンの場合、デフォルトアイコンを選択状態にする
        if (_icon.isOldIcon()) {
            binding.iconPicker.setDefaultIconSelected()
        }
    }

    // 透明度変化通知
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The seek bar's progress is used directly as the alpha value, for example 128 for about
        // half opacity, and is pushed to both pickers.
        _alpha = progress
        binding.colorPicker.setAlpha(_alpha)
        binding.iconPicker.setAlpha(_alpha)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    // 設定変更時にダイアログを再設定
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only icon, colour and alpha are written back, so the unknown colour stays as the
        // arguments held it. If arguments is null, setupDialog falls back to FLAG, BLUE and 255.
        if (dialog != null) {
            // setupDialog re-reads the arguments, so the current selection is stored there first.
            arguments?.apply {
                putParcelable(BUNDLE_KEY_ICON, _icon)
                putParcelable(BUNDLE_KEY_COLOR, _color)
                putInt(BUNDLE_KEY_ALPHA, _alpha)
            }
            setupDialog(dialog!!)
        }
    }

    // アイコン変更通知
    override fun onChangeIcon(icon: MySpotIcon) {
        _icon = icon
        // Choosing any icon makes the colour picker fall back to a default colour when none is
        // selected.
        binding.colorPicker.setDefaultColorSelectedIfNull()
    }


}
