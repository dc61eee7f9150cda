/*
 * Binds the fragment_corporate_logout_dialog layout, exposing three buttons, a label and the
 * included dialog header as fields. inflate builds the tree, and bind looks up the five children
 * in a fixed order, wrapping the header in its own binding. A binding object exists only when all
 * five were found.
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

public final class FragmentCorporateLogoutDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final TextView labelTextView;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final Button queryUserInfoButton;

  /**
   * Private, so bind is the only path that creates instances, and it does so only after each view
   * lookup has succeeded.
   */
  private FragmentCorporateLogoutDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull TextView labelTextView, @NonNull Button logoutButton,
      @NonNull Button queryUserInfoButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.dialogHeader = dialogHeader;
    this.labelTextView = labelTextView;
    this.logoutButton = logoutButton;
    this.queryUserInfoButton = queryUserInfoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCorporateLogoutDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCorporateLogoutDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. addView does so when attachToParent is true, which then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_corporate_logout_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCorporateLogoutDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      // cancelButton and labelTextView take their ids from jp.dordetia.kaichouzutile2.R, so each
      // must match the id the layout assigns or binding stops at it.
      id = jp.dordetia.kaichouzutile2.R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // Any exception from the header's own bind propagates from here.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = jp.dordetia.kaichouzutile2.R.id.labelTextView;
      TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.queryUserInfoButton;
      Button queryUserInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (queryUserInfoButton == null) {
        break missingId;
      }

      // All five were found; the root must be a LinearLayout for this cast.
      return new FragmentCorporateLogoutDialogBinding((LinearLayout) rootView, cancelButton,
          binding_dialogHeader, labelTextView, logoutButton, queryUserInfoButton);
    }
    // getResourceName throws Resources.NotFoundException if the id has no name, replacing the
    // intended message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
