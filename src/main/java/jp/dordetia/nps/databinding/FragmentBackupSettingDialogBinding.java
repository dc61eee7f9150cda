/*
 * Holds the two spinners and the included header of the fragment_backup_setting_dialog layout.
 * inflate creates the tree, and bind checks each of the three children in turn, wrapping the
 * header in a CommonDialogHeaderBinding. Construction happens only after all three are found.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentBackupSettingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner createIntervalSpinner;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final Spinner saveCountSpinner;

  private FragmentBackupSettingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner createIntervalSpinner, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull Spinner saveCountSpinner) {
    this.rootView = rootView;
    this.createIntervalSpinner = createIntervalSpinner;
    this.dialogHeader = dialogHeader;
    this.saveCountSpinner = saveCountSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupSettingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupSettingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so a given parent only shapes the root's layout params.
    // Attaching is done by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_backup_setting_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupSettingDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      id = R.id.createIntervalSpinner;
      Spinner createIntervalSpinner = ViewBindings.findChildViewById(rootView, id);
      if (createIntervalSpinner == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // The header view is passed to CommonDialogHeaderBinding.bind, and its exceptions are not
      // caught here, so saveCountSpinner is never checked if it fails.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.saveCountSpinner;
      Spinner saveCountSpinner = ViewBindings.findChildViewById(rootView, id);
      if (saveCountSpinner == null) {
        break missingId;
      }

      // Only reached with all three views present; a root that is not a LinearLayout throws
      // ClassCastException on this cast.
      return new FragmentBackupSettingDialogBinding((LinearLayout) rootView, createIntervalSpinner,
          binding_dialogHeader, saveCountSpinner);
    }
    // The message is the fixed prefix followed by the package:type/entry name of the first missing
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
