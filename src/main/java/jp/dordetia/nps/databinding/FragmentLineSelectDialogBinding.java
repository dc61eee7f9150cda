/*
 * Binds the fragment_line_select_dialog layout, exposing its two seek bars, color picker,
 * line-type spinner, checkbox, LineView and an included header as typed final fields. inflate
 * builds the tree and passes its root to bind. bind looks up each child in a fixed order and wraps
 * the header view in a CommonDialogHeaderBinding. It constructs the instance only when every
 * lookup has succeeded. The first view not found ends the search and is reported by resource name
 * in a NullPointerException.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.ColorPickerView;
import jp.dordetia.nps.view.LineView;

public final class FragmentLineSelectDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar alphaSeekBar;

  @NonNull
  public final ColorPickerView colorPicker;

  /**
   * Stores the CommonDialogHeaderBinding that bind builds from the header view, not the header
   * View itself.
   */
  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final CheckBox dontDisplayNextCheckBox;

  @NonNull
  public final Spinner lineTypeSpinner;

  @NonNull
  public final LineView lineView;

  @NonNull
  public final SeekBar lineWidthSeekBar;

  private FragmentLineSelectDialogBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar alphaSeekBar, @NonNull ColorPickerView colorPicker,
      @NonNull CommonDialogHeaderBinding dialogHeader, @NonNull CheckBox dontDisplayNextCheckBox,
      @NonNull Spinner lineTypeSpinner, @NonNull LineView lineView,
      @NonNull SeekBar lineWidthSeekBar) {
    this.rootView = rootView;
    this.alphaSeekBar = alphaSeekBar;
    this.colorPicker = colorPicker;
    this.dialogHeader = dialogHeader;
    this.dontDisplayNextCheckBox = dontDisplayNextCheckBox;
    this.lineTypeSpinner = lineTypeSpinner;
    this.lineView = lineView;
    this.lineWidthSeekBar = lineWidthSeekBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLineSelectDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLineSelectDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so root is the layout's own root view. A given parent only
    // supplies layout parameters, and the addView below needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_line_select_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLineSelectDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id always holds the id currently being searched. Example: if
    // alphaSeekBar and colorPicker are found but dialogHeader is absent, the message names
    // R.id.dialogHeader and no later view is searched.
    missingId: {
      id = R.id.alphaSeekBar;
      SeekBar alphaSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (alphaSeekBar == null) {
        break missingId;
      }

      id = R.id.colorPicker;
      ColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // The header is bound only after its view has been found, so this path never hands null to
      // CommonDialogHeaderBinding.bind.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.dontDisplayNextCheckBox;
      CheckBox dontDisplayNextCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (dontDisplayNextCheckBox == null) {
        break missingId;
      }

      id = R.id.lineTypeSpinner;
      Spinner lineTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (lineTypeSpinner == null) {
        break missingId;
      }

      // This id comes from jp.dordetia.kaichouzutile2.R, not this package's R. The lookup succeeds
      // only if that constant equals the id the inflated layout gives the LineView.
      id = jp.dordetia.kaichouzutile2.R.id.lineView;
      LineView lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = R.id.lineWidthSeekBar;
      SeekBar lineWidthSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (lineWidthSeekBar == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Any other root type fails here with
      // ClassCastException, even after every child was found.
      return new FragmentLineSelectDialogBinding((LinearLayout) rootView, alphaSeekBar, colorPicker,
          binding_dialogHeader, dontDisplayNextCheckBox, lineTypeSpinner, lineView, lineWidthSeekBar
          );
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. It
    // throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
