/*
 * Binds the fragment_corporate_login_dialog layout, turning two buttons, two edit texts and the
 * included dialog header into typed fields. inflate builds the tree, and bind resolves the five
 * children in order, nesting a CommonDialogHeaderBinding for the header. The constructor runs only
 * after every child is found.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentCorporateLoginDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final EditText idEditText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordEditText;

  private FragmentCorporateLoginDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull EditText idEditText, @NonNull Button loginButton,
      @NonNull EditText passwordEditText) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.dialogHeader = dialogHeader;
    this.idEditText = idEditText;
    this.loginButton = loginButton;
    this.passwordEditText = passwordEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCorporateLoginDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent, so the root receives no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCorporateLoginDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView rather than by the inflater, and with attachToParent true the
    // parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_corporate_login_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCorporateLoginDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      // The cancel button's id comes from jp.dordetia.kaichouzutile2.R, so the view is found only
      // when that value matches the id in this layout. Otherwise binding stops here, before the
      // header is checked.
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
      // Exceptions from the nested header bind pass straight out of this method.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.idEditText;
      EditText idEditText = ViewBindings.findChildViewById(rootView, id);
      if (idEditText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      // Reached only with all five views found; the cast throws ClassCastException for a
      // non-LinearLayout root.
      return new FragmentCorporateLoginDialogBinding((LinearLayout) rootView, cancelButton,
          binding_dialogHeader, idEditText, loginButton, passwordEditText);
    }
    // Builds the message from the full resource name of whichever id broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
