/*
 * Binds the views of the fragment_news_help_dialog layout, whose root is a LinearLayout, to typed
 * final fields. inflate builds the view tree and passes its root to bind. bind looks up each
 * required child by ID, wraps the dialogHeader view in its own CommonDialogHeaderBinding, and only
 * then calls the private constructor. If a required view is absent, no instance is built and a
 * NullPointerException names the first missing ID. Callers then reach children through the public
 * fields and the root through getRoot.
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

public final class FragmentNewsHelpDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public final TextView backupTextView;

  @NonNull
  public final TextView cancellationTextView;

  @NonNull
  public final TextView clearMapDataTextView;

  @NonNull
  public final TextView contactTextView;

  @NonNull
  public final TextView corporateLoginExpireText;

  @NonNull
  public final LinearLayout corporateLoginLayout;

  @NonNull
  public final TextView corporateLoginTextView;

  @NonNull
  public final TextView creditTextView;

  @NonNull
  public final TextView dataVersionTextView;

  /**
   * Unlike the other fields, this holds a nested binding rather than a view. The header's children
   * are reached through it, and its root is the view found under the dialogHeader ID.
   */
  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final TextView expireText;

  @NonNull
  public final TextView faqTextView;

  @NonNull
  public final TextView licenseTextView;

  @NonNull
  public final TextView managePremiumTextView;

  @NonNull
  public final TextView manualTextView;

  @NonNull
  public final TextView newsTextView;

  @NonNull
  public final TextView planComparisonTextView;

  @NonNull
  public final TextView privacyPolicyTextView;

  @NonNull
  public final LinearLayout purchaseLayout;

  @NonNull
  public final LinearLayout registPremiumLayout;

  @NonNull
  public final TextView ruleTextView;

  @NonNull
  public final TextView subscriptionLinkText;

  /**
   * Private, so instances come only from bind. Every argument has already been checked against
   * null there, and the header arrives already wrapped in its binding.
   */
  private FragmentNewsHelpDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView appVersionTextView, @NonNull TextView backupTextView,
      @NonNull TextView cancellationTextView, @NonNull TextView clearMapDataTextView,
      @NonNull TextView contactTextView, @NonNull TextView corporateLoginExpireText,
      @NonNull LinearLayout corporateLoginLayout, @NonNull TextView corporateLoginTextView,
      @NonNull TextView creditTextView, @NonNull TextView dataVersionTextView,
      @NonNull CommonDialogHeaderBinding dialogHeader, @NonNull TextView expireText,
      @NonNull TextView faqTextView, @NonNull TextView licenseTextView,
      @NonNull TextView managePremiumTextView, @NonNull TextView manualTextView,
      @NonNull TextView newsTextView, @NonNull TextView planComparisonTextView,
      @NonNull TextView privacyPolicyTextView, @NonNull LinearLayout purchaseLayout,
      @NonNull LinearLayout registPremiumLayout, @NonNull TextView ruleTextView,
      @NonNull TextView subscriptionLinkText) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
    this.backupTextView = backupTextView;
    this.cancellationTextView = cancellationTextView;
    this.clearMapDataTextView = clearMapDataTextView;
    this.contactTextView = contactTextView;
    this.corporateLoginExpireText = corporateLoginExpireText;
    this.corporateLoginLayout = corporateLoginLayout;
    this.corporateLoginTextView = corporateLoginTextView;
    this.creditTextView = creditTextView;
    this.dataVersionTextView = dataVersionTextView;
    this.dialogHeader = dialogHeader;
    this.expireText = expireText;
    this.faqTextView = faqTextView;
    this.licenseTextView = licenseTextView;
    this.managePremiumTextView = managePremiumTextView;
    this.manualTextView = manualTextView;
    this.newsTextView = newsTextView;
    this.planComparisonTextView = planComparisonTextView;
    this.privacyPolicyTextView = privacyPolicyTextView;
    this.purchaseLayout = purchaseLayout;
    this.registPremiumLayout = registPremiumLayout;
    this.ruleTextView = ruleTextView;
    this.subscriptionLinkText = subscriptionLinkText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object bind received, narrowed by the LinearLayout cast made there.
    return rootView;
  }

  @NonNull
  public static FragmentNewsHelpDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is inflated without a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewsHelpDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. parent only supplies the root's layout params, and the
    // addView below attaches the root when asked to. attachToParent true with a null parent makes
    // that addView throw.
    View root = inflater.inflate(R.layout.fragment_news_help_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing child is reported even though the root may already
    // sit in parent.
    return bind(root);
  }

  @NonNull
  public static FragmentNewsHelpDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // A null lookup breaks out of this labeled block, past the return, so the code after it runs
    // only on failure, with id still set to the ID that was not found.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.appVersionTextView;
      // findChildViewById is generic, so a view of another class under this ID fails the
      // assignment with ClassCastException before the null check.
      TextView appVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (appVersionTextView == null) {
        break missingId;
      }

      id = R.id.backupTextView;
      TextView backupTextView = ViewBindings.findChildViewById(rootView, id);
      if (backupTextView == null) {
        break missingId;
      }

      id = R.id.cancellationTextView;
      TextView cancellationTextView = ViewBindings.findChildViewById(rootView, id);
      if (cancellationTextView == null) {
        break missingId;
      }

      id = R.id.clearMapDataTextView;
      TextView clearMapDataTextView = ViewBindings.findChildViewById(rootView, id);
      if (clearMapDataTextView == null) {
        break missingId;
      }

      id = R.id.contactTextView;
      TextView contactTextView = ViewBindings.findChildViewById(rootView, id);
      if (contactTextView == null) {
        break missingId;
      }

      // Example: if corporateLoginExpireText were absent, the five lookups above succeed, id stays
      // equal to R.id.corporateLoginExpireText when the break fires, and the message names that
      // resource.
      id = R.id.corporateLoginExpireText;
      TextView corporateLoginExpireText = ViewBindings.findChildViewById(rootView, id);
      if (corporateLoginExpireText == null) {
        break missingId;
      }

      id = R.id.corporateLoginLayout;
      LinearLayout corporateLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (corporateLoginLayout == null) {
        break missingId;
      }

      id = R.id.corporateLoginTextView;
      TextView corporateLoginTextView = ViewBindings.findChildViewById(rootView, id);
      if (corporateLoginTextView == null) {
        break missingId;
      }

      id = R.id.creditTextView;
      TextView creditTextView = ViewBindings.findChildViewById(rootView, id);
      if (creditTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dataVersionTextView;
      TextView dataVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (dataVersionTextView == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      // Fetched as a plain View because it is not stored directly; it is passed on to
      // CommonDialogHeaderBinding.bind.
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // Called only after the null check above, so it never receives null. It runs before
      // expireText and the later lookups are made.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = jp.dordetia.kaichouzutile2.R.id.expireText;
      TextView expireText = ViewBindings.findChildViewById(rootView, id);
      if (expireText == null) {
        break missingId;
      }

      id = R.id.faqTextView;
      TextView faqTextView = ViewBindings.findChildViewById(rootView, id);
      if (faqTextView == null) {
        break missingId;
      }

      id = R.id.licenseTextView;
      TextView licenseTextView = ViewBindings.findChildViewById(rootView, id);
      if (licenseTextView == null) {
        break missingId;
      }

      id = R.id.managePremiumTextView;
      TextView managePremiumTextView = ViewBindings.findChildViewById(rootView, id);
      if (managePremiumTextView == null) {
        break missingId;
      }

      id = R.id.manualTextView;
      TextView manualTextView = ViewBindings.findChildViewById(rootView, id);
      if (manualTextView == null) {
        break missingId;
      }

      id = R.id.newsTextView;
      TextView newsTextView = ViewBindings.findChildViewById(rootView, id);
      if (newsTextView == null) {
        break missingId;
      }

      id = R.id.planComparisonTextView;
      TextView planComparisonTextView = ViewBindings.findChildViewById(rootView, id);
      if (planComparisonTextView == null) {
        break missingId;
      }

      id = R.id.privacyPolicyTextView;
      TextView privacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTextView == null) {
        break missingId;
      }

      id = R.id.purchaseLayout;
      LinearLayout purchaseLayout = ViewBindings.findChildViewById(rootView, id);
      if (purchaseLayout == null) {
        break missingId;
      }

      id = R.id.registPremiumLayout;
      LinearLayout registPremiumLayout = ViewBindings.findChildViewById(rootView, id);
      if (registPremiumLayout == null) {
        break missingId;
      }

      id = R.id.ruleTextView;
      TextView ruleTextView = ViewBindings.findChildViewById(rootView, id);
      if (ruleTextView == null) {
        break missingId;
      }

      id = R.id.subscriptionLinkText;
      TextView subscriptionLinkText = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionLinkText == null) {
        break missingId;
      }

      // The LinearLayout cast comes only after every lookup succeeds, so a root of another type
      // fails with ClassCastException, not the missing-view message. The arguments must follow the
      // constructor's parameter order, with the header passed as its binding.
      return new FragmentNewsHelpDialogBinding((LinearLayout) rootView, appVersionTextView,
          backupTextView, cancellationTextView, clearMapDataTextView, contactTextView,
          corporateLoginExpireText, corporateLoginLayout, corporateLoginTextView, creditTextView,
          dataVersionTextView, binding_dialogHeader, expireText, faqTextView, licenseTextView,
          managePremiumTextView, manualTextView, newsTextView, planComparisonTextView,
          privacyPolicyTextView, purchaseLayout, registPremiumLayout, ruleTextView,
          subscriptionLinkText);
    }
    // getResourceName returns the package:type/entry form of the ID and throws
    // Resources.NotFoundException for an ID these resources do not contain.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is returned on this path, so callers never receive an instance with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
