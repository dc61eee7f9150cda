/*
 * Binds the gallery image overlay, a FrameLayout root with a cancel image and two text buttons.
 * inflate creates the overlay and hands it to bind, which finds the three children in fixed order
 * and returns a binding holding them. If any is missing, binding stops at the first gap with a
 * NullPointerException naming that view, so callers never receive a binding with a null reference.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class ViewGalleryImageOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView overlayCancelButton;

  @NonNull
  public final TextView overlayDisableTextButton;

  @NonNull
  public final TextView overlaySelectTextButton;

  /**
   * Only bind calls this, after every view has been found.
   */
  private ViewGalleryImageOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView overlayCancelButton, @NonNull TextView overlayDisableTextButton,
      @NonNull TextView overlaySelectTextButton) {
    this.rootView = rootView;
    this.overlayCancelButton = overlayCancelButton;
    this.overlayDisableTextButton = overlayDisableTextButton;
    this.overlaySelectTextButton = overlaySelectTextButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGalleryImageOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is never attached by the inflater itself; when attachToParent is true it is added
   * with addView, so parent must be non-null then.
   */
  @NonNull
  public static ViewGalleryImageOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_gallery_image_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup overwrites id before searching, so on failure id names exactly the child that
   * could not be found.
   */
  @NonNull
  public static ViewGalleryImageOverlayBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.overlayCancelButton;
      ImageView overlayCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (overlayCancelButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.overlayDisableTextButton;
      TextView overlayDisableTextButton = ViewBindings.findChildViewById(rootView, id);
      if (overlayDisableTextButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.overlaySelectTextButton;
      TextView overlaySelectTextButton = ViewBindings.findChildViewById(rootView, id);
      if (overlaySelectTextButton == null) {
        break missingId;
      }

      // The FrameLayout cast runs after all three lookups, so a root of another type throws
      // ClassCastException only once every child is present.
      return new ViewGalleryImageOverlayBinding((FrameLayout) rootView, overlayCancelButton,
          overlayDisableTextButton, overlaySelectTextButton);
    }
    // Only a break from the block reaches here, meaning one of the three overlay controls was not
    // found under the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
