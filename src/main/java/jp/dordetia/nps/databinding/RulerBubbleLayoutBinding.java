/*
 * Binds the ruler bubble, a BubbleLayout root with two text views. inflate creates the tree and
 * passes it to bind, which finds contentTextView then startTextView and returns a binding only
 * when both exist; otherwise it throws a NullPointerException naming the first missing one.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mapbox.mapboxsdk.annotations.BubbleLayout;

import jp.dordetia.nps.R;

public final class RulerBubbleLayoutBinding implements ViewBinding {
  @NonNull
  private final BubbleLayout rootView;

  @NonNull
  public final TextView contentTextView;

  @NonNull
  public final TextView startTextView;

  private RulerBubbleLayoutBinding(@NonNull BubbleLayout rootView,
      @NonNull TextView contentTextView, @NonNull TextView startTextView) {
    this.rootView = rootView;
    this.contentTextView = contentTextView;
    this.startTextView = startTextView;
  }

  @Override
  @NonNull
  public BubbleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RulerBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater uses parent only to build the root's layout params; attaching, when asked, is
   * done by the explicit addView.
   */
  @NonNull
  public static RulerBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ruler_bubble_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If contentTextView is missing, startTextView is never searched, so the error always names the
   * earlier view.
   */
  @NonNull
  public static RulerBubbleLayoutBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.contentTextView;
      TextView contentTextView = ViewBindings.findChildViewById(rootView, id);
      if (contentTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.startTextView;
      TextView startTextView = ViewBindings.findChildViewById(rootView, id);
      if (startTextView == null) {
        break missingId;
      }

      // Casting after both lookups means a missing text view is reported ahead of a wrong root
      // type.
      return new RulerBubbleLayoutBinding((BubbleLayout) rootView, contentTextView, startTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
