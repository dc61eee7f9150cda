/*
 * Wraps the fragment_license_dialog layout so callers reach its LinearLayout root, its
 * privacyPolicyExpandButton and its WebView through typed final fields rather than repeated id
 * lookups. Either inflate overload builds the view tree and hands its root to bind. bind looks up
 * both children and is the only caller of the private constructor. bind can also be called on its
 * own for a view tree that already exists.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentLicenseDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button privacyPolicyExpandButton;

  @NonNull
  public final WebView webView;

  private FragmentLicenseDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button privacyPolicyExpandButton, @NonNull WebView webView) {
    this.rootView = rootView;
    this.privacyPolicyExpandButton = privacyPolicyExpandButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLicenseDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLicenseDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than parent, which is
    // the view bind needs. Attaching is done by hand below, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_license_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLicenseDialogBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup. When a break leaves the block, id still holds the id of the
    // first view not found, and that resource is named in the thrown message.
    missingId: {
      id = R.id.privacyPolicyExpandButton;
      Button privacyPolicyExpandButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyExpandButton == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentLicenseDialogBinding((LinearLayout) rootView, privacyPolicyExpandButton,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
