/*
 * Wraps preference_current_position_marker_color, a LinearLayout row whose children are found
 * partly by framework IDs from android.R (icon, summary, title, widget_frame) and partly by this
 * app's IDs (icon_frame, marker_image). inflate loads the layout from this package's R and hands
 * it to bind, which checks the six children in a fixed order and throws naming the first one
 * missing. The row's layout must therefore carry the framework IDs exactly; giving those views
 * app-defined IDs instead would make bind fail.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class PreferenceCurrentPositionMarkerColorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by android.R.id.icon, not by an app-defined ID.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconFrame;

  /**
   * Found by the app's R.id.marker_image, one of only two children looked up by app-defined IDs.
   */
  @NonNull
  public final ImageView markerImage;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  /**
   * Found by android.R.id.widget_frame and cast to LinearLayout, so a different container class at
   * that ID throws ClassCastException.
   */
  @NonNull
  public final LinearLayout widgetFrame;

  /**
   * Private; only bind creates instances, after all six children are found.
   */
  private PreferenceCurrentPositionMarkerColorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView icon, @NonNull FrameLayout iconFrame, @NonNull ImageView markerImage,
      @NonNull TextView summary, @NonNull TextView title, @NonNull LinearLayout widgetFrame) {
    this.rootView = rootView;
    this.icon = icon;
    this.iconFrame = iconFrame;
    this.markerImage = markerImage;
    this.summary = summary;
    this.title = title;
    this.widgetFrame = widgetFrame;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceCurrentPositionMarkerColorBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes no parent, so the row is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceCurrentPositionMarkerColorBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; addView below does the attaching, so the row
    // root is what gets bound.
    View root = inflater.inflate(R.layout.preference_current_position_marker_color, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceCurrentPositionMarkerColorBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below.
    int id;
    // The checks run in the order icon, icon_frame, marker_image, summary, title, widget_frame; a
    // tree missing both title and marker_image reports marker_image, since it is checked first.
    missingId: {
      id = android.R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon_frame;
      FrameLayout iconFrame = ViewBindings.findChildViewById(rootView, id);
      if (iconFrame == null) {
        break missingId;
      }

      id = R.id.marker_image;
      ImageView markerImage = ViewBindings.findChildViewById(rootView, id);
      if (markerImage == null) {
        break missingId;
      }

      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = android.R.id.widget_frame;
      LinearLayout widgetFrame = ViewBindings.findChildViewById(rootView, id);
      if (widgetFrame == null) {
        break missingId;
      }

      return new PreferenceCurrentPositionMarkerColorBinding((LinearLayout) rootView, icon,
          iconFrame, markerImage, summary, title, widgetFrame);
    }
    // getResourceName resolves framework IDs as well, so the message can name an android ID as
    // well as an app one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
