/*
 * Wraps plan_info_bubble_layout, whose root is a Mapbox BubbleLayout, and exposes its five text
 * views and three FrameLayout buttons. Both inflate overloads inflate the layout from this
 * package's R and then call bind, which finds each child by ID in a fixed order and throws on the
 * first one missing. The child IDs, unlike the layout ID, are read from a second R class, so bind
 * succeeds only when both agree on the inflated tree.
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

public final class PlanInfoBubbleLayoutBinding implements ViewBinding {
  /**
   * bind casts the given root to BubbleLayout, so binding a view of any other class throws
   * ClassCastException.
   */
  @NonNull
  private final BubbleLayout rootView;

  @NonNull
  public final TextView arrivalAtText;

  @NonNull
  public final TextView departureAtText;

  @NonNull
  public final TextView distanceText;

  /**
   * The lookup result is cast to FrameLayout, so the layout element at this ID must be a
   * FrameLayout or a subclass.
   */
  @NonNull
  public final FrameLayout editButton;

  @NonNull
  public final TextView memoText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final FrameLayout navigationButton;

  @NonNull
  public final FrameLayout shareButton;

  /**
   * Private so that only bind, after all eight lookups succeed, can create an instance.
   */
  private PlanInfoBubbleLayoutBinding(@NonNull BubbleLayout rootView,
      @NonNull TextView arrivalAtText, @NonNull TextView departureAtText,
      @NonNull TextView distanceText, @NonNull FrameLayout editButton, @NonNull TextView memoText,
      @NonNull TextView nameText, @NonNull FrameLayout navigationButton,
      @NonNull FrameLayout shareButton) {
    this.rootView = rootView;
    this.arrivalAtText = arrivalAtText;
    this.departureAtText = departureAtText;
    this.distanceText = distanceText;
    this.editButton = editButton;
    this.memoText = memoText;
    this.nameText = nameText;
    this.navigationButton = navigationButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public BubbleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlanInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the bubble root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlanInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through addView below, so the
    // returned tree is rooted at the bubble itself.
    View root = inflater.inflate(R.layout.plan_info_bubble_layout, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlanInfoBubbleLayoutBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below.
    int id;
    // If arrivalAtText is missing, id still holds its ID after the break, so the error names
    // arrivalAtText and none of the other seven lookups run.
    missingId: {
      // These IDs come from jp.dordetia.kaichouzutile2.R while the layout comes from this
      // package's R. Each must equal the ID the inflated layout carries, or the lookup returns
      // null and bind throws.
      id = jp.dordetia.kaichouzutile2.R.id.arrivalAtText;
      TextView arrivalAtText = ViewBindings.findChildViewById(rootView, id);
      if (arrivalAtText == null) {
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

      id = jp.dordetia.kaichouzutile2.R.id.editButton;
      FrameLayout editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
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

      id = jp.dordetia.kaichouzutile2.R.id.shareButton;
      FrameLayout shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // Reached only when all eight lookups return non-null, so every public field is set.
      return new PlanInfoBubbleLayoutBinding((BubbleLayout) rootView, arrivalAtText, departureAtText,
          distanceText, editButton, memoText, nameText, navigationButton, shareButton);
    }
    // Turns the last ID tried back into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
