/*
 * Binds the layout fragment_gpx_import_dialog. Its LinearLayout root holds a button layout, two
 * buttons, a file name text, a message text, three table rows with their text views, and two
 * included layouts wrapped as nested bindings for the header and progress area. inflate builds the
 * tree and passes it to bind; bind may also be used on a view inflated elsewhere. bind looks up
 * all thirteen children in declaration order. It returns a complete binding or throws
 * NullPointerException for the first missing child, so a constructed instance always has every
 * field set.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentGpxImportDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An inner LinearLayout found by R.id.buttonLayout; it is a distinct view from rootView, which
   * is also a LinearLayout.
   */
  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final TextView fileNameTextView;

  @NonNull
  public final Button importButton;

  @NonNull
  public final TextView messageTextView;

  @NonNull
  public final TableRow myPointRow;

  @NonNull
  public final TextView myPointTextView;

  @NonNull
  public final TableRow planRow;

  @NonNull
  public final TextView planTextView;

  /**
   * A nested binding for the included progress layout, built by ProgressLayoutBinding.bind from
   * the view found in bind.
   */
  @NonNull
  public final ProgressLayoutBinding progressLayout;

  @NonNull
  public final TableRow recordRow;

  @NonNull
  public final TextView recordTextView;

  /**
   * Private constructor taking fourteen values: the root plus the thirteen checked children, in
   * the order bind finds them.
   */
  private FragmentGpxImportDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull Button closeButton,
      @NonNull CommonDialogHeaderBinding dialogHeader, @NonNull TextView fileNameTextView,
      @NonNull Button importButton, @NonNull TextView messageTextView,
      @NonNull TableRow myPointRow, @NonNull TextView myPointTextView,
      @NonNull TableRow planRow, @NonNull TextView planTextView,
      @NonNull ProgressLayoutBinding progressLayout, @NonNull TableRow recordRow,
      @NonNull TextView recordTextView) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.closeButton = closeButton;
    this.dialogHeader = dialogHeader;
    this.fileNameTextView = fileNameTextView;
    this.importButton = importButton;
    this.messageTextView = messageTextView;
    this.myPointRow = myPointRow;
    this.myPointTextView = myPointTextView;
    this.planRow = planRow;
    this.planTextView = planTextView;
    this.progressLayout = progressLayout;
    this.recordRow = recordRow;
    this.recordTextView = recordTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGpxImportDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGpxImportDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attachToParent is true, the root is added with
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_gpx_import_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGpxImportDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups start with buttonLayout. id is overwritten before each one, so the error path
      // below reports exactly the ID that failed.
      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      // closeButton takes its ID from the jp.dordetia.kaichouzutile2 R class, not this package's
      // R.
      id = jp.dordetia.kaichouzutile2.R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // The header binding is created as soon as its view is found.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.fileNameTextView;
      TextView fileNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (fileNameTextView == null) {
        break missingId;
      }

      id = R.id.importButton;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.messageTextView;
      TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.myPointRow;
      TableRow myPointRow = ViewBindings.findChildViewById(rootView, id);
      if (myPointRow == null) {
        break missingId;
      }

      id = R.id.myPointTextView;
      TextView myPointTextView = ViewBindings.findChildViewById(rootView, id);
      if (myPointTextView == null) {
        break missingId;
      }

      id = R.id.planRow;
      TableRow planRow = ViewBindings.findChildViewById(rootView, id);
      if (planRow == null) {
        break missingId;
      }

      id = R.id.planTextView;
      TextView planTextView = ViewBindings.findChildViewById(rootView, id);
      if (planTextView == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      View progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      // The progress binding is created mid-sequence. If recordRow or recordTextView is missing
      // afterwards, it is dropped along with the header binding and the method throws.
      ProgressLayoutBinding binding_progressLayout = ProgressLayoutBinding.bind(progressLayout);

      id = R.id.recordRow;
      TableRow recordRow = ViewBindings.findChildViewById(rootView, id);
      if (recordRow == null) {
        break missingId;
      }

      id = R.id.recordTextView;
      TextView recordTextView = ViewBindings.findChildViewById(rootView, id);
      if (recordTextView == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a different root class throws ClassCastException.
      return new FragmentGpxImportDialogBinding((LinearLayout) rootView, buttonLayout, closeButton,
          binding_dialogHeader, fileNameTextView, importButton, messageTextView, myPointRow,
          myPointTextView, planRow, planTextView, binding_progressLayout, recordRow, recordTextView);
    }
    // Only reached through break missingId. For example, with fileNameTextView absent, id is
    // R.id.fileNameTextView and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
