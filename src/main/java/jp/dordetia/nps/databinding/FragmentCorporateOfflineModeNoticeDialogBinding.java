/*
 * Binds the fragment_corporate_offline_mode_notice_dialog layout to a close button, a label and
 * the included dialog header. inflate builds the tree, and bind resolves the three children in
 * order, wrapping the header in its own binding, before constructing the instance.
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

public final class FragmentCorporateOfflineModeNoticeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final TextView labelTextView;

  private FragmentCorporateOfflineModeNoticeDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeButton, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull TextView labelTextView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.dialogHeader = dialogHeader;
    this.labelTextView = labelTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCorporateOfflineModeNoticeDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCorporateOfflineModeNoticeDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView, so the inflater only uses parent for layout params. A null
    // parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.fragment_corporate_offline_mode_notice_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCorporateOfflineModeNoticeDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      // closeButton and labelTextView use ids from jp.dordetia.kaichouzutile2.R, and a lookup
      // fails unless that value equals the id in this layout.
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
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = jp.dordetia.kaichouzutile2.R.id.labelTextView;
      TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      // Reached once all three are found; throws ClassCastException if the root is not a
      // LinearLayout.
      return new FragmentCorporateOfflineModeNoticeDialogBinding((LinearLayout) rootView,
          closeButton, binding_dialogHeader, labelTextView);
    }
    // Names the first missing id in the exception message, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
