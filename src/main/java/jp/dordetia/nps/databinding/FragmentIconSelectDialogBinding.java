/*
 * Binds the layout fragment_icon_select_dialog: a LinearLayout root with a SeekBar, a
 * ColorPickerView, an IconPickerView, and an included header wrapped in CommonDialogHeaderBinding.
 * inflate builds the tree and delegates to bind. bind verifies all four children before
 * constructing the binding and throws NullPointerException naming the first missing one.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.ColorPickerView;
import jp.dordetia.nps.view.IconPickerView;

public final class FragmentIconSelectDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar alphaSeekBar;

  @NonNull
  public final ColorPickerView colorPicker;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final IconPickerView iconPicker;

  /**
   * Called only by bind, once all four lookups have succeeded.
   */
  private FragmentIconSelectDialogBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar alphaSeekBar, @NonNull ColorPickerView colorPicker,
      @NonNull CommonDialogHeaderBinding dialogHeader, @NonNull IconPickerView iconPicker) {
    this.rootView = rootView;
    this.alphaSeekBar = alphaSeekBar;
    this.colorPicker = colorPicker;
    this.dialogHeader = dialogHeader;
    this.iconPicker = iconPicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIconSelectDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIconSelectDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout parameters only. Attaching happens below only when requested, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_icon_select_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIconSelectDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Checks run in the order alphaSeekBar, colorPicker, dialogHeader, iconPicker, and id tracks
      // the current one for the error path.
      id = R.id.alphaSeekBar;
      SeekBar alphaSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (alphaSeekBar == null) {
        break missingId;
      }

      id = R.id.colorPicker;
      // The typed lookup casts to ColorPickerView, so a view of another class under this ID throws
      // ClassCastException.
      ColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.iconPicker;
      IconPickerView iconPicker = ViewBindings.findChildViewById(rootView, id);
      if (iconPicker == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new FragmentIconSelectDialogBinding((LinearLayout) rootView, alphaSeekBar, colorPicker,
          binding_dialogHeader, iconPicker);
    }
    // For example, if only iconPicker is missing, the earlier views and the header binding are
    // found but discarded, and the message names iconPicker.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
