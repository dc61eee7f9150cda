/*
 * Binds myspot_list_item, a LinearLayout row holding a CheckBox, two TextViews, an ImageView, an
 * ImageButton and a Switch. inflate produces the row and calls bind. bind finds the six children
 * by id, reuses the root as the layout field and returns a holder that does not change. If a child
 * cannot be found, it throws and names the first missing view.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class MyspotListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView distanceTextView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageButton locationButton;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final Switch toggleSwitch;

  /**
   * bind passes the same object for rootView and layout, so both fields refer to the view that
   * getRoot() returns.
   */
  private MyspotListItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox check,
      @NonNull TextView distanceTextView, @NonNull ImageView iconImageView,
      @NonNull LinearLayout layout, @NonNull ImageButton locationButton,
      @NonNull TextView nameTextView, @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.check = check;
    this.distanceTextView = distanceTextView;
    this.iconImageView = iconImageView;
    this.layout = layout;
    this.locationButton = locationButton;
    this.nameTextView = nameTextView;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyspotListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyspotListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater only for layout parameters. Attaching happens below and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.myspot_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyspotListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup records its id before searching, so a break names the first missing view in
    // field order. For example, if check and distanceTextView are present but iconImageView is
    // missing, the message names iconImageView.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.distanceTextView;
      TextView distanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (distanceTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      // The root itself becomes layout without a lookup, and id is left alone. If the root is not
      // a LinearLayout, the cast throws ClassCastException here, after check, distanceTextView and
      // iconImageView were already found.
      LinearLayout layout = (LinearLayout) rootView;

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

      return new MyspotListItemBinding((LinearLayout) rootView, check, distanceTextView, iconImageView,
          layout, locationButton, nameTextView, toggleSwitch);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
