/*
 * Binds the fragment_ship_certificate_dialog layout, a LinearLayout root with four text views.
 * inflate creates the tree and calls bind, which finds each text view by id and builds the
 * binding, or throws a NullPointerException naming the first id not found. The binding only holds
 * references and sets no text.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentShipCertificateDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView expireText;

  @NonNull
  public final TextView permitText;

  @NonNull
  public final TextView versionText;

  /**
   * Private, so every instance comes from bind after all four lookups have succeeded.
   */
  private FragmentShipCertificateDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dateText, @NonNull TextView expireText, @NonNull TextView permitText,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.expireText = expireText;
    this.permitText = permitText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShipCertificateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, leaving the root detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShipCertificateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only shapes layout params here; the addView below does the
    // attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_ship_certificate_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShipCertificateDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // The block exits either by return on success or by break on the first null, leaving id for
    // the message.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.expireText;
      TextView expireText = ViewBindings.findChildViewById(rootView, id);
      if (expireText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.permitText;
      TextView permitText = ViewBindings.findChildViewById(rootView, id);
      if (permitText == null) {
        break missingId;
      }

      // Checked last, so this view is reported only when the other three were found.
      id = jp.dordetia.kaichouzutile2.R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      return new FragmentShipCertificateDialogBinding((LinearLayout) rootView, dateText, expireText,
          permitText, versionText);
    }
    // The resource name lookup runs only on the failure path, never on a successful bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
