/*
 * Binds the activity_splash layout: a RelativeLayout root with a debug message LinearLayout, a
 * debug TextView and an included progress layout, which is wrapped in its own
 * ProgressLayoutBinding. inflate inflates the layout without attaching, optionally adds the root
 * to a parent, and hands it to bind. bind finds the children in order and stops at the first one
 * that is missing.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout debugMessageLayout;

  @NonNull
  public final TextView debugText;

  @NonNull
  public final ProgressLayoutBinding progressLayout;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout debugMessageLayout, @NonNull TextView debugText,
      @NonNull ProgressLayoutBinding progressLayout) {
    this.rootView = rootView;
    this.debugMessageLayout = debugMessageLayout;
    this.debugText = debugText;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes parent supply only layout params, so the returned view is the splash
    // root itself.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.debugMessageLayout;
      LinearLayout debugMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (debugMessageLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.debugText;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      View progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      // The include is found as a plain View and wrapped only after its null check, so
      // ProgressLayoutBinding.bind is never handed null.
      ProgressLayoutBinding binding_progressLayout = ProgressLayoutBinding.bind(progressLayout);

      // The cast throws ClassCastException if bind receives a root that is not a RelativeLayout.
      return new ActivitySplashBinding((RelativeLayout) rootView, debugMessageLayout, debugText,
          binding_progressLayout);
    }
    // Turns the id left by the last lookup into its resource name for the message; an id the
    // resources do not know makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
