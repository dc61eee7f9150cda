/*
 * Holds the views of myspot_info_bubble_layout, whose root is a Mapbox BubbleLayout, together with
 * six TextViews and four FrameLayouts found inside it. inflate creates the hierarchy and forwards
 * it to bind. bind looks up all ten children by id in a fixed order and stops at the first one
 * that is missing. The resulting object exposes the children as final fields and the root through
 * getRoot.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mapbox.mapboxsdk.annotations.BubbleLayout;

import jp.dordetia.nps.R;

public final class MyspotInfoBubbleLayoutBinding implements ViewBinding {
  @NonNull
  private final BubbleLayout rootView;

  @NonNull
  public final TextView createdAtText;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final FrameLayout editButton;

  @NonNull
  public final TextView latitudeText;

  @NonNull
  public final TextView longitudeText;

  @NonNull
  public final TextView memoText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final FrameLayout navigationButton;

  @NonNull
  public final FrameLayout rulerButton;

  @NonNull
  public final FrameLayout shareButton;

  /**
   * Reached only from bind, after each of the ten lookups has returned a non-null view.
   */
  private MyspotInfoBubbleLayoutBinding(@NonNull BubbleLayout rootView,
      @NonNull TextView createdAtText, @NonNull TextView distanceText,
      @NonNull FrameLayout editButton, @NonNull TextView latitudeText,
      @NonNull TextView longitudeText, @NonNull TextView memoText, @NonNull TextView nameText,
      @NonNull FrameLayout navigationButton, @NonNull FrameLayout rulerButton,
      @NonNull FrameLayout shareButton) {
    this.rootView = rootView;
    this.createdAtText = createdAtText;
    this.distanceText = distanceText;
    this.editButton = editButton;
    this.latitudeText = latitudeText;
    this.longitudeText = longitudeText;
    this.memoText = memoText;
    this.nameText = nameText;
    this.navigationButton = navigationButton;
    this.rulerButton = rulerButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public BubbleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyspotInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the result has no parent, so its root gets no layout
    // parameters from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyspotInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. It gets false, so parent only serves for
    // layout parameters, and the root is added by hand afterwards. A true flag with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.myspot_info_bubble_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyspotInfoBubbleLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order the fields are declared, and each first writes its id into id, so a
    // break leaves id on the first missing view. Example: if createdAtText, distanceText and
    // editButton are found but latitudeText is missing, the message carries latitudeText's
    // resource name, even if later views are missing too.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.createdAtText;
      TextView createdAtText = ViewBindings.findChildViewById(rootView, id);
      if (createdAtText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.editButton;
      FrameLayout editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latitudeText;
      TextView latitudeText = ViewBindings.findChildViewById(rootView, id);
      if (latitudeText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.longitudeText;
      TextView longitudeText = ViewBindings.findChildViewById(rootView, id);
      if (longitudeText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.memoText;
      TextView memoText = ViewBindings.findChildViewById(rootView, id);
      if (memoText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.navigationButton;
      FrameLayout navigationButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.rulerButton;
      FrameLayout rulerButton = ViewBindings.findChildViewById(rootView, id);
      if (rulerButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.shareButton;
      FrameLayout shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The cast to BubbleLayout comes last, so a root of another type throws ClassCastException
      // only after all ten children were found.
      return new MyspotInfoBubbleLayoutBinding((BubbleLayout) rootView, createdAtText, distanceText,
          editButton, latitudeText, longitudeText, memoText, nameText, navigationButton, rulerButton,
          shareButton);
    }
    // getResourceName turns id into its package:type/entry name through the root's resources, and
    // that name becomes the NullPointerException message.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
