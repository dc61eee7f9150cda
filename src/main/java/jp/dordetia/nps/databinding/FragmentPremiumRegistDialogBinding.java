/*
 * Binds the fragment_premium_regist_dialog layout by exposing its root LinearLayout and thirteen
 * child views as final fields, so callers don't need repeated findViewById calls. Both inflate
 * overloads end in bind. bind looks up each child by id, stops at the first one that is absent and
 * throws a NullPointerException naming it. Otherwise it passes every view to the private
 * constructor, so an instance exists only when every child was found.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentPremiumRegistDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view that was passed to bind,
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final Button corporateButton;

  @NonNull
  public final TextView corporateMessage;

  @NonNull
  public final TextView firstRegistLabelTextView;

  @NonNull
  public final TextView firstRegistTextView;

  @NonNull
  public final Button notShowButton;

  @NonNull
  public final Button privacyPolicyButton;

  @NonNull
  public final Button recoveryButton;

  @NonNull
  public final Button registButton;

  @NonNull
  public final Button registButton2;

  @NonNull
  public final Button ruleButton;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView subText;

  private FragmentPremiumRegistDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeButton, @NonNull Button corporateButton,
      @NonNull TextView corporateMessage, @NonNull TextView firstRegistLabelTextView,
      @NonNull TextView firstRegistTextView, @NonNull Button notShowButton,
      @NonNull Button privacyPolicyButton, @NonNull Button recoveryButton,
      @NonNull Button registButton, @NonNull Button registButton2, @NonNull Button ruleButton,
      @NonNull ScrollView scrollView, @NonNull TextView subText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.corporateButton = corporateButton;
    this.corporateMessage = corporateMessage;
    this.firstRegistLabelTextView = firstRegistLabelTextView;
    this.firstRegistTextView = firstRegistTextView;
    this.notShowButton = notShowButton;
    this.privacyPolicyButton = privacyPolicyButton;
    this.recoveryButton = recoveryButton;
    this.registButton = registButton;
    this.registButton2 = registButton2;
    this.ruleButton = ruleButton;
    this.scrollView = scrollView;
    this.subText = subText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPremiumRegistDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes get no container to resolve
    // against; the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPremiumRegistDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only lets the inflater build layout params for the root. attachToRoot is
    // always false, so inflate returns the layout root, not the parent, and bind gets the view it
    // expects.
    View root = inflater.inflate(R.layout.fragment_premium_regist_dialog, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPremiumRegistDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Breaking out of the labeled block jumps straight to the throw below, so reaching the return
    // inside it means all thirteen lookups succeeded.
    missingId: {
      id = R.id.closeButton;
      // The generic result is cast to the local's declared type, so a view with this id that is
      // not a Button throws ClassCastException rather than returning null.
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.corporateButton;
      Button corporateButton = ViewBindings.findChildViewById(rootView, id);
      if (corporateButton == null) {
        break missingId;
      }

      id = R.id.corporateMessage;
      TextView corporateMessage = ViewBindings.findChildViewById(rootView, id);
      if (corporateMessage == null) {
        break missingId;
      }

      id = R.id.firstRegistLabelTextView;
      TextView firstRegistLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstRegistLabelTextView == null) {
        break missingId;
      }

      id = R.id.firstRegistTextView;
      TextView firstRegistTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstRegistTextView == null) {
        break missingId;
      }

      id = R.id.notShowButton;
      Button notShowButton = ViewBindings.findChildViewById(rootView, id);
      if (notShowButton == null) {
        break missingId;
      }

      id = R.id.privacyPolicyButton;
      Button privacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.recoveryButton;
      Button recoveryButton = ViewBindings.findChildViewById(rootView, id);
      if (recoveryButton == null) {
        break missingId;
      }

      id = R.id.registButton;
      Button registButton = ViewBindings.findChildViewById(rootView, id);
      if (registButton == null) {
        break missingId;
      }

      // Example: if only registButton2 is absent, the nine lookups above succeed, this one returns
      // null, id stays R.id.registButton2, and the exception names that id.
      id = R.id.registButton2;
      Button registButton2 = ViewBindings.findChildViewById(rootView, id);
      if (registButton2 == null) {
        break missingId;
      }

      id = R.id.ruleButton;
      Button ruleButton = ViewBindings.findChildViewById(rootView, id);
      if (ruleButton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.subText;
      TextView subText = ViewBindings.findChildViewById(rootView, id);
      if (subText == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a LinearLayout, so bind fits
      // only views whose root is that type.
      return new FragmentPremiumRegistDialogBinding((LinearLayout) rootView, closeButton,
          corporateButton, corporateMessage, firstRegistLabelTextView, firstRegistTextView,
          notShowButton, privacyPolicyButton, recoveryButton, registButton, registButton2,
          ruleButton, scrollView, subText);
    }
    // Only reached through a break, so id is the first missing view in field order, even if later
    // ones are missing too; getResourceName turns it into a package:id/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
