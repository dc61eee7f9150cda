/*
 * Gives typed access to the views of the fragment_backup_item_select_dialog layout. inflate builds
 * the tree, and bind resolves eight required children in field order. The included dialogHeader
 * and progressLayout views become nested bindings of their own. The instance is built only once
 * all eight are found, so every public field is non-null; otherwise bind throws with the name of
 * the first id it could not find.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentBackupItemSelectDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final TextView messageTextView;

  @NonNull
  public final Button openOtherAppButton;

  @NonNull
  public final ProgressLayoutBinding progressLayout;

  @NonNull
  public final Button restoreButton;

  private FragmentBackupItemSelectDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
      @NonNull Button deleteButton, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull TextView messageTextView, @NonNull Button openOtherAppButton,
      @NonNull ProgressLayoutBinding progressLayout, @NonNull Button restoreButton) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cancelButton = cancelButton;
    this.deleteButton = deleteButton;
    this.dialogHeader = dialogHeader;
    this.messageTextView = messageTextView;
    this.openOtherAppButton = openOtherAppButton;
    this.progressLayout = progressLayout;
    this.restoreButton = restoreButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupItemSelectDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent without attaching, so the root's layout params are not built
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupItemSelectDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating rather than passed to the inflater, and a
    // null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_backup_item_select_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupItemSelectDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are absent only the first one is
      // reported.
      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      // cancelButton and deleteButton use ids from jp.dordetia.kaichouzutile2.R, and each is found
      // only if that constant matches the id used in this layout.
      id = jp.dordetia.kaichouzutile2.R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.deleteButton;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.messageTextView;
      TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.openOtherAppButton;
      Button openOtherAppButton = ViewBindings.findChildViewById(rootView, id);
      if (openOtherAppButton == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      View progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      // This is the second nested binding. As with the header above, any exception from
      // ProgressLayoutBinding.bind escapes this method unchanged.
      ProgressLayoutBinding binding_progressLayout = ProgressLayoutBinding.bind(progressLayout);

      id = R.id.restoreButton;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      // All eight views were found, but the root must also be a LinearLayout or this cast throws
      // ClassCastException.
      return new FragmentBackupItemSelectDialogBinding((LinearLayout) rootView, buttonsLayout,
          cancelButton, deleteButton, binding_dialogHeader, messageTextView, openOtherAppButton,
          binding_progressLayout, restoreButton);
    }
    // Converts the failing id to its resource name for the message. An id with no resource name
    // makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
