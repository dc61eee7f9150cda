/*
 * Turns the fragment_plan_introduction_dialog layout into a holder with its LinearLayout root and
 * two required children, a Button and a TextView. inflate builds the tree and calls bind. bind
 * looks up the children in order and throws, naming the missing id, if either is absent.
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

public final class FragmentPlanIntroductionDialogBinding implements ViewBinding {
  /**
   * The top view; bind casts it to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView planIntroductionText;

  private FragmentPlanIntroductionDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button okButton, @NonNull TextView planIntroductionText) {
    this.rootView = rootView;
    this.okButton = okButton;
    this.planIntroductionText = planIntroductionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlanIntroductionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlanIntroductionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_plan_introduction_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlanIntroductionDialogBinding bind(@NonNull View rootView) {
    int id;
    // okButton is checked before planIntroductionText, so if both are missing the message names
    // okButton.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.planIntroductionText;
      TextView planIntroductionText = ViewBindings.findChildViewById(rootView, id);
      if (planIntroductionText == null) {
        break missingId;
      }

      // Reached only when both children were found.
      return new FragmentPlanIntroductionDialogBinding((LinearLayout) rootView, okButton,
          planIntroductionText);
    }
    // id still holds the failed lookup's value, which getResourceName turns into a readable name
    // for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
