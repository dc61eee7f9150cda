/*
 * Binds the layout fragment_current_position_marker_color_dialog, whose LinearLayout root holds a
 * single required CurrentPositionMarkerColorPickerView. inflate creates the view tree and hands it
 * to bind. bind can also be called directly on a view inflated elsewhere. It either returns a
 * binding or throws NullPointerException naming the missing ID.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.CurrentPositionMarkerColorPickerView;

public final class FragmentCurrentPositionMarkerColorDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CurrentPositionMarkerColorPickerView colorPicker;

  /**
   * Only bind calls this, after confirming the picker exists, so both fields are non-null.
   */
  private FragmentCurrentPositionMarkerColorDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CurrentPositionMarkerColorPickerView colorPicker) {
    this.rootView = rootView;
    this.colorPicker = colorPicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCurrentPositionMarkerColorDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCurrentPositionMarkerColorDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, supplies layout parameters only. The view is attached manually when
    // attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_current_position_marker_color_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCurrentPositionMarkerColorDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // With only one view to check, id can hold nothing but R.id.colorPicker when the break is
      // taken.
      id = R.id.colorPicker;
      // findChildViewById returns the view typed to the assigned variable; a view with this ID but
      // another class fails with ClassCastException.
      CurrentPositionMarkerColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      return new FragmentCurrentPositionMarkerColorDialogBinding((LinearLayout) rootView, colorPicker);
    }
    // The message carries the full resource name, ending in id/colorPicker.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
