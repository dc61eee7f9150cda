/*
 * Turns the fragment_plan_detail layout into a holder of typed view references whose root is a
 * FrameLayout. inflate builds the tree and passes its root to bind. bind resolves ten required
 * descendants by id in a fixed order and builds the instance only when all are present. Otherwise
 * it throws a NullPointerException naming the first id it could not find, so a constructed binding
 * never holds a null view.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.LineView;

public final class FragmentPlanDetailBinding implements ViewBinding {
  /**
   * The layout's top view. It is cast to FrameLayout in bind, and a differently typed root fails
   * with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText arrivalAtEditText;

  @NonNull
  public final TextView assumptionTimeText;

  @NonNull
  public final EditText departureAtEditText;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final Button editPlanLineButton;

  @NonNull
  public final FrameLayout lineLayout;

  @NonNull
  public final LineView lineView;

  @NonNull
  public final EditText memoEditText;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final Switch toggleSwitch;

  /**
   * Private; bind is the only path here, and it calls this only after all ten lookups succeed.
   */
  private FragmentPlanDetailBinding(@NonNull FrameLayout rootView,
      @NonNull EditText arrivalAtEditText, @NonNull TextView assumptionTimeText,
      @NonNull EditText departureAtEditText, @NonNull TextView distanceText,
      @NonNull Button editPlanLineButton, @NonNull FrameLayout lineLayout,
      @NonNull LineView lineView, @NonNull EditText memoEditText, @NonNull EditText nameEditText,
      @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.arrivalAtEditText = arrivalAtEditText;
    this.assumptionTimeText = assumptionTimeText;
    this.departureAtEditText = departureAtEditText;
    this.distanceText = distanceText;
    this.editPlanLineButton = editPlanLineButton;
    this.lineLayout = lineLayout;
    this.lineView = lineView;
    this.memoEditText = memoEditText;
    this.nameEditText = nameEditText;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlanDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlanDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params while inflate is false; the root is attached by the
    // addView below when attachToParent is set, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_plan_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlanDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves id at the view it was looking for and jumps past the constructor
    // call to the error path.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.arrivalAtEditText;
      EditText arrivalAtEditText = ViewBindings.findChildViewById(rootView, id);
      if (arrivalAtEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.assumptionTimeText;
      TextView assumptionTimeText = ViewBindings.findChildViewById(rootView, id);
      if (assumptionTimeText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.departureAtEditText;
      EditText departureAtEditText = ViewBindings.findChildViewById(rootView, id);
      if (departureAtEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.editPlanLineButton;
      Button editPlanLineButton = ViewBindings.findChildViewById(rootView, id);
      if (editPlanLineButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.lineLayout;
      FrameLayout lineLayout = ViewBindings.findChildViewById(rootView, id);
      if (lineLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.lineView;
      // The lookup is generic, so assigning the result to LineView casts it. A view with this id
      // but another class throws a ClassCastException rather than reaching the missing-id path.
      LineView lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.memoEditText;
      EditText memoEditText = ViewBindings.findChildViewById(rootView, id);
      if (memoEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.toggleSwitch;
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // Runs only when none of the ten lookups returned null.
      return new FragmentPlanDetailBinding((FrameLayout) rootView, arrivalAtEditText,
          assumptionTimeText, departureAtEditText, distanceText, editPlanLineButton, lineLayout,
          lineView, memoEditText, nameEditText, toggleSwitch);
    }
    // Converts the last id tried into its resource name for the message. For example, a layout
    // lacking memoEditText reports that id after arrivalAtEditText through lineView were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
