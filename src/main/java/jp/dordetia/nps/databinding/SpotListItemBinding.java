/*
 * Binds one row of the spot list: a LinearLayout root with distance and name texts, an icon and an
 * image button. bind looks up each child in turn and exposes the root itself as layout; the first
 * missing child ends binding with a NullPointerException that names it. layout and getRoot return
 * the same object.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class SpotListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView distanceTextView;

  @NonNull
  public final ImageView iconImageView;

  /**
   * Not a separate child: bind fills it with the root view.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final ImageButton sButton;

  private SpotListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView distanceTextView,
      @NonNull ImageView iconImageView, @NonNull LinearLayout layout,
      @NonNull TextView nameTextView, @NonNull ImageButton sButton) {
    this.rootView = rootView;
    this.distanceTextView = distanceTextView;
    this.iconImageView = iconImageView;
    this.layout = layout;
    this.nameTextView = nameTextView;
    this.sButton = sButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpotListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The row is first inflated detached, then added to parent only when attachToParent is true,
   * which needs a non-null parent.
   */
  @NonNull
  public static SpotListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.spot_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search below the root, so each required child must sit inside the LinearLayout, not be
   * the root itself.
   */
  @NonNull
  public static SpotListItemBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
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

      // A root that is not a LinearLayout throws ClassCastException here, after distanceTextView
      // and iconImageView are found but before nameTextView is searched.
      LinearLayout layout = (LinearLayout) rootView;

      id = jp.dordetia.kaichouzutile2.R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sButton;
      ImageButton sButton = ViewBindings.findChildViewById(rootView, id);
      if (sButton == null) {
        break missingId;
      }

      // The root is passed both as rootView and as layout.
      return new SpotListItemBinding((LinearLayout) rootView, distanceTextView, iconImageView,
          layout, nameTextView, sButton);
    }
    // id still holds whichever lookup broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
