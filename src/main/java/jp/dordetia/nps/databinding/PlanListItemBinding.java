/*
 * Wraps plan_list_item, a RelativeLayout row, and exposes nine views: four text views, a CheckBox,
 * a Switch, an ImageButton, a LineView from this app's view package, and the root again as layout.
 * inflate loads the layout from this package's R and passes it to bind. bind looks up eight
 * children by IDs taken from jp.dordetia.kaichouzutile2.R and throws on the first one missing. The
 * fields are final and stay fixed for the object's lifetime.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.LineView;

public final class PlanListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView arrivalAtText;

  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView departureAtText;

  @NonNull
  public final TextView distanceText;

  /**
   * Not a child view; it is the root itself, so layout and rootView refer to the same object.
   */
  @NonNull
  public final RelativeLayout layout;

  /**
   * bind casts the found view to jp.dordetia.nps.view.LineView, so the layout must use that class
   * at this ID.
   */
  @NonNull
  public final LineView lineView;

  @NonNull
  public final ImageButton locationButton;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final Switch toggleSwitch;

  /**
   * Private; instances come only from bind once every lookup has succeeded.
   */
  private PlanListItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView arrivalAtText,
      @NonNull CheckBox check, @NonNull TextView departureAtText, @NonNull TextView distanceText,
      @NonNull RelativeLayout layout, @NonNull LineView lineView,
      @NonNull ImageButton locationButton, @NonNull TextView nameTextView,
      @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.arrivalAtText = arrivalAtText;
    this.check = check;
    this.departureAtText = departureAtText;
    this.distanceText = distanceText;
    this.layout = layout;
    this.lineView = lineView;
    this.locationButton = locationButton;
    this.nameTextView = nameTextView;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlanListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the row root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlanListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; attaching is done by addView below, so the row
    // root is what gets bound.
    View root = inflater.inflate(R.layout.plan_list_item, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlanListItemBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below.
    int id;
    // The layout comes from this package's R but these IDs come from jp.dordetia.kaichouzutile2.R,
    // so each must equal an ID present in the inflated row or the lookup returns null and bind
    // throws.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.arrivalAtText;
      TextView arrivalAtText = ViewBindings.findChildViewById(rootView, id);
      if (arrivalAtText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.departureAtText;
      TextView departureAtText = ViewBindings.findChildViewById(rootView, id);
      if (departureAtText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      // Taken from the root by cast with no lookup or null check, so it can never cause the
      // missing-view error; a root that is not a RelativeLayout throws ClassCastException here,
      // before lineView is looked up.
      RelativeLayout layout = (RelativeLayout) rootView;

      id = jp.dordetia.kaichouzutile2.R.id.lineView;
      LineView lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.locationButton;
      ImageButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.toggleSwitch;
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // The root is cast again for rootView, yielding the same object already held in layout.
      return new PlanListItemBinding((RelativeLayout) rootView, arrivalAtText, check,
          departureAtText, distanceText, layout, lineView, locationButton, nameTextView,
          toggleSwitch);
    }
    // id holds the last ID tried, which is the missing one; its resource name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
