/*
 * Wraps the inflated navigation_info_layout and hands out typed references to its eleven child
 * views plus its LinearLayout root. Callers either inflate the layout through one of the inflate
 * overloads, both of which end in bind, or call bind on a view tree they already hold. bind looks
 * up each child by ID in a fixed order and builds the object only when every lookup succeeds, so a
 * built instance never holds a null view. The references are final and set once at construction;
 * nothing here looks them up again if the view tree later changes.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class NavigationInfoLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it as the concrete LinearLayout
   * type rather than as a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navigationBaseSpeed;

  @NonNull
  public final TextView navigationBearingText;

  /**
   * Typed as FrameLayout, the same type bind casts the lookup result to, so changing this
   * element's class in the layout means changing this field's type too.
   */
  @NonNull
  public final FrameLayout navigationDecrementSpeedButton;

  @NonNull
  public final TextView navigationDistanceText;

  @NonNull
  public final TextView navigationExpectedArrivalText;

  @NonNull
  public final FrameLayout navigationIncrementSpeedButton;

  @NonNull
  public final LinearLayout navigationInfoControlLayout;

  @NonNull
  public final FrameLayout navigationNextButton;

  @NonNull
  public final LinearLayout navigationNextPrevLayout;

  @NonNull
  public final FrameLayout navigationPrevButton;

  @NonNull
  public final TextView navigationSettingSpeedText;

  /**
   * Private so that instances come only from bind, after every view has been found non-null.
   */
  private NavigationInfoLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView navigationBaseSpeed, @NonNull TextView navigationBearingText, @NonNull FrameLayout navigationDecrementSpeedButton,
      @NonNull TextView navigationDistanceText, @NonNull TextView navigationExpectedArrivalText,
      @NonNull FrameLayout navigationIncrementSpeedButton,
      @NonNull LinearLayout navigationInfoControlLayout, @NonNull FrameLayout navigationNextButton,
      @NonNull LinearLayout navigationNextPrevLayout, @NonNull FrameLayout navigationPrevButton,
      @NonNull TextView navigationSettingSpeedText) {
    this.rootView = rootView;
    this.navigationBaseSpeed = navigationBaseSpeed;
    this.navigationBearingText = navigationBearingText;
    this.navigationDecrementSpeedButton = navigationDecrementSpeedButton;
    this.navigationDistanceText = navigationDistanceText;
    this.navigationExpectedArrivalText = navigationExpectedArrivalText;
    this.navigationIncrementSpeedButton = navigationIncrementSpeedButton;
    this.navigationInfoControlLayout = navigationInfoControlLayout;
    this.navigationNextButton = navigationNextButton;
    this.navigationNextPrevLayout = navigationNextPrevLayout;
    this.navigationPrevButton = navigationPrevButton;
    this.navigationSettingSpeedText = navigationSettingSpeedText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationInfoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationInfoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching is
    // left to addView below so that the inflated root, not the parent, is what gets bound.
    View root = inflater.inflate(R.layout.navigation_info_layout, parent, false);
    // attachToParent true with a null parent fails at addView with a NullPointerException, so
    // callers passing true must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs the same lookups as for a view inflated elsewhere, so both paths give the same
    // guarantee that every field is non-null.
    return bind(root);
  }

  @NonNull
  public static NavigationInfoLayoutBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below.
    int id;
    // Each step stores its ID in id before searching, so after a break id holds the first one not
    // found; e.g. if the base speed and bearing views are found but the decrement button is not,
    // id is R.id.navigationDecrementSpeedButton and the remaining eight lookups never run.
    missingId: {
      id = R.id.navigationBaseSpeed;
      TextView navigationBaseSpeed = ViewBindings.findChildViewById(rootView, id);
      if (navigationBaseSpeed == null) {
        break missingId;
      }

      id = R.id.navigationBearingText;
      TextView navigationBearingText = ViewBindings.findChildViewById(rootView, id);
      if (navigationBearingText == null) {
        break missingId;
      }

      id = R.id.navigationDecrementSpeedButton;
      FrameLayout navigationDecrementSpeedButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationDecrementSpeedButton == null) {
        break missingId;
      }

      id = R.id.navigationDistanceText;
      TextView navigationDistanceText = ViewBindings.findChildViewById(rootView, id);
      if (navigationDistanceText == null) {
        break missingId;
      }

      id = R.id.navigationExpectedArrivalText;
      TextView navigationExpectedArrivalText = ViewBindings.findChildViewById(rootView, id);
      if (navigationExpectedArrivalText == null) {
        break missingId;
      }

      id = R.id.navigationIncrementSpeedButton;
      FrameLayout navigationIncrementSpeedButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationIncrementSpeedButton == null) {
        break missingId;
      }

      id = R.id.navigationInfoControlLayout;
      LinearLayout navigationInfoControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (navigationInfoControlLayout == null) {
        break missingId;
      }

      id = R.id.navigationNextButton;
      FrameLayout navigationNextButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationNextButton == null) {
        break missingId;
      }

      id = R.id.navigationNextPrevLayout;
      LinearLayout navigationNextPrevLayout = ViewBindings.findChildViewById(rootView, id);
      if (navigationNextPrevLayout == null) {
        break missingId;
      }

      id = R.id.navigationPrevButton;
      FrameLayout navigationPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (navigationPrevButton == null) {
        break missingId;
      }

      id = R.id.navigationSettingSpeedText;
      TextView navigationSettingSpeedText = ViewBindings.findChildViewById(rootView, id);
      if (navigationSettingSpeedText == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view given to bind is not a LinearLayout,
      // and this is checked only after all eleven children are found.
      return new NavigationInfoLayoutBinding((LinearLayout) rootView, navigationBaseSpeed,
          navigationBearingText, navigationDecrementSpeedButton, navigationDistanceText, navigationExpectedArrivalText,
          navigationIncrementSpeedButton, navigationInfoControlLayout, navigationNextButton,
          navigationNextPrevLayout, navigationPrevButton, navigationSettingSpeedText);
    }
    // Reached only through a break; the numeric ID is turned back into its resource name so the
    // message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
