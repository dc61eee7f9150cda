/*
 * Binds the layout fragment_gpx_download_dialog: a LinearLayout root with two buttons, three table
 * rows each paired with a text view, two more text views, and an included header wrapped in
 * CommonDialogHeaderBinding. inflate builds the tree and delegates to bind. bind checks every
 * required child in declaration order and throws NullPointerException with the resource name of
 * the first missing ID. Callers reach individual views through the public final fields, which
 * never change after construction.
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

public final class FragmentGpxDownloadDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  /**
   * A nested binding for the included header rather than a raw View; the header's children are
   * reached through this object.
   */
  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final Button importButton;

  @NonNull
  public final TextView messageTextView;

  /**
   * Each TableRow is bound separately from the TextView named after it, so callers can reach the
   * row itself as well as its text.
   */
  @NonNull
  public final TableRow myPointRow;

  @NonNull
  public final TextView myPointTextView;

  @NonNull
  public final TableRow planRow;

  @NonNull
  public final TextView planTextView;

  @NonNull
  public final TableRow recordRow;

  @NonNull
  public final TextView recordTextView;

  @NonNull
  public final TextView textView;

  private FragmentGpxDownloadDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeButton, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull Button importButton, @NonNull TextView messageTextView,
      @NonNull TableRow myPointRow, @NonNull TextView myPointTextView,
      @NonNull TableRow planRow, @NonNull TextView planTextView, @NonNull TableRow recordRow,
      @NonNull TextView recordTextView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.dialogHeader = dialogHeader;
    this.importButton = importButton;
    this.messageTextView = messageTextView;
    this.myPointRow = myPointRow;
    this.myPointTextView = myPointTextView;
    this.planRow = planRow;
    this.planTextView = planTextView;
    this.recordRow = recordRow;
    this.recordTextView = recordTextView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGpxDownloadDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGpxDownloadDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false and addView is called afterwards, which keeps the inflated root itself
    // as the value passed to bind. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_gpx_download_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGpxDownloadDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // closeButton's ID comes from the jp.dordetia.kaichouzutile2 R class rather than this
      // package's R, so the layout must use that ID for the lookup to succeed.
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
      // The header is bound as soon as it is found, before the remaining lookups; if a later
      // lookup fails, this nested binding is simply discarded.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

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

      // This is the last check: reaching the return requires all eleven lookups to succeed.
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with another root class throws
      // ClassCastException even after every child is found.
      return new FragmentGpxDownloadDialogBinding((LinearLayout) rootView, closeButton,
          binding_dialogHeader, importButton, messageTextView, myPointRow, myPointTextView, planRow,
          planTextView, recordRow, recordTextView, textView);
    }
    // id still holds the failed lookup. For example, if messageTextView is absent, the message
    // ends with id/messageTextView and later IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
