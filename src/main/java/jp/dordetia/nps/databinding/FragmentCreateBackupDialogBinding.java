/*
 * Holds typed references to the views of the layout fragment_create_backup_dialog: a LinearLayout
 * root and two included sub-layouts, each wrapped in its own nested binding. Callers either call
 * inflate, which always ends in bind, or pass an already inflated view straight to bind. bind
 * looks up each required child in a fixed order. It builds the binding only when every child is
 * present; otherwise it throws, naming the first missing ID.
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

public final class FragmentCreateBackupDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final ProgressLayoutBinding progressLayout;

  /**
   * Private, so instances come only from bind, which has already checked that each view exists.
   */
  private FragmentCreateBackupDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull ProgressLayoutBinding progressLayout) {
    this.rootView = rootView;
    this.dialogHeader = dialogHeader;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateBackupDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateBackupDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so parent only supplies layout parameters and attaching is
    // done separately below. attachToParent true with a null parent fails with a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_create_backup_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateBackupDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reassigned before every lookup, so that after a break it still holds the ID that
      // failed.
      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // Passes the found view to CommonDialogHeaderBinding.bind, so the header's children are
      // reached through a nested binding rather than a raw View.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.progressLayout;
      View progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      ProgressLayoutBinding binding_progressLayout = ProgressLayoutBinding.bind(progressLayout);

      // The cast assumes the layout's root is a LinearLayout; any other root class raises
      // ClassCastException here.
      return new FragmentCreateBackupDialogBinding((LinearLayout) rootView, binding_dialogHeader,
          binding_progressLayout);
    }
    // Reached only through a break. getResourceName turns the int ID into its full resource name,
    // so a missing progressLayout yields a message ending in id/progressLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
