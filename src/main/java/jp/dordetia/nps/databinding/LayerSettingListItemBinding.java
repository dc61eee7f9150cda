/*
 * Wraps the inflated layer_setting_list_item layout in an object that holds the root LinearLayout
 * and five child views, so callers read fields instead of searching the tree. Both inflate
 * overloads build the view hierarchy and pass it to bind, which finds each child by id and then
 * calls the private constructor. bind can also be called on a view inflated elsewhere. Every field
 * is final and set only in the constructor, so a bound instance never changes.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class LayerSettingListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView premiumImage;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final Switch toggleSwitch;

  /**
   * Private, so instances come only from bind, which passes a view it has already found for every
   * argument.
   */
  private LayerSettingListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull ImageView imageView,
      @NonNull ImageView premiumImage, @NonNull TextView titleTextView,
      @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.imageView = imageView;
    this.premiumImage = premiumImage;
    this.titleTextView = titleTextView;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayerSettingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayerSettingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters and
    // attaching is done by hand below. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.layer_setting_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayerSettingListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id before searching, so a break leaves id naming the first missing
    // view. For example, if descriptionTextView and imageView are found but premiumImage is not,
    // the message names premiumImage. Ids come from jp.dordetia.kaichouzutile2.R, while inflate
    // takes the layout from jp.dordetia.nps.R.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.premiumImage;
      ImageView premiumImage = ViewBindings.findChildViewById(rootView, id);
      if (premiumImage == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.toggleSwitch;
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even after all five
      // children were found.
      return new LayerSettingListItemBinding((LinearLayout) rootView, descriptionTextView,
          imageView, premiumImage, titleTextView, toggleSwitch);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
