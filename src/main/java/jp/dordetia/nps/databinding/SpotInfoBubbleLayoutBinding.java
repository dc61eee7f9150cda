/*
 * Binds the spot info bubble, a BubbleLayout root holding the distance and name texts and two
 * FrameLayout buttons. inflate creates the tree and delegates to bind, which finds the four
 * children in order and returns a binding or throws a NullPointerException naming the first one
 * absent. All references are final, so callers can keep the binding for as long as the bubble view
 * lives.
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

public final class SpotInfoBubbleLayoutBinding implements ViewBinding {
  @NonNull
  private final BubbleLayout rootView;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final FrameLayout navigationButton;

  @NonNull
  public final FrameLayout sGuideButton;

  /**
   * Reached only from bind after every lookup succeeded.
   */
  private SpotInfoBubbleLayoutBinding(@NonNull BubbleLayout rootView,
      @NonNull TextView distanceText, @NonNull TextView nameText,
      @NonNull FrameLayout navigationButton, @NonNull FrameLayout sGuideButton) {
    this.rootView = rootView;
    this.distanceText = distanceText;
    this.nameText = nameText;
    this.navigationButton = navigationButton;
    this.sGuideButton = sGuideButton;
  }

  @Override
  @NonNull
  public BubbleLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for a standalone bubble that has no container to take layout params from.
   */
  @NonNull
  public static SpotInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent throws a NullPointerException at addView.
   */
  @NonNull
  public static SpotInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.spot_info_bubble_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order matters for error reporting: with both nameText and sGuideButton missing, the message
   * names nameText, because the block breaks at the first miss.
   */
  @NonNull
  public static SpotInfoBubbleLayoutBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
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

      id = jp.dordetia.kaichouzutile2.R.id.sGuideButton;
      FrameLayout sGuideButton = ViewBindings.findChildViewById(rootView, id);
      if (sGuideButton == null) {
        break missingId;
      }

      // The BubbleLayout cast comes last, so a wrong root type only shows up once all four
      // children were found.
      return new SpotInfoBubbleLayoutBinding((BubbleLayout) rootView, distanceText, nameText,
          navigationButton, sGuideButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
