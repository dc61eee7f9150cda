/*
 * Binds the record info bubble, a map-annotation BubbleLayout, and holds direct references to its
 * six child views so callers skip repeated lookups. inflate builds the tree and hands it to bind;
 * bind finds each child and either returns a fully filled binding or throws. Fields are final and
 * set once, so a binding keeps pointing at the same views.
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

public final class RecordInfoBubbleLayoutBinding implements ViewBinding {
  @NonNull
  private final BubbleLayout rootView;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final FrameLayout editButton;

  @NonNull
  public final TextView memoText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView periodText;

  @NonNull
  public final FrameLayout shareButton;

  /**
   * Private, so instances come only from bind, which has checked every argument first.
   */
  private RecordInfoBubbleLayoutBinding(@NonNull BubbleLayout rootView,
      @NonNull TextView distanceText, @NonNull FrameLayout editButton,
      @NonNull TextView memoText, @NonNull TextView nameText, @NonNull TextView periodText,
      @NonNull FrameLayout shareButton) {
    this.rootView = rootView;
    this.distanceText = distanceText;
    this.editButton = editButton;
    this.memoText = memoText;
    this.nameText = nameText;
    this.periodText = periodText;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public BubbleLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root gets no layout params from a container and stays detached.
   */
  @NonNull
  public static RecordInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attachToRoot false lets the inflater apply the parent's layout params
   * without adding the root; it is added by hand afterwards, so parent must be non-null when
   * attachToParent is true or addView throws a NullPointerException.
   */
  @NonNull
  public static RecordInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.record_info_bubble_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are looked up in a fixed order inside a labeled block; the first one not found breaks
   * out, leaving its ID in id.
   */
  @NonNull
  public static RecordInfoBubbleLayoutBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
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

      id = jp.dordetia.kaichouzutile2.R.id.periodText;
      TextView periodText = ViewBindings.findChildViewById(rootView, id);
      if (periodText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.shareButton;
      FrameLayout shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The root cast runs only after all six children are found, so a missing child is reported
      // before a root of the wrong type, which would throw ClassCastException here.
      return new RecordInfoBubbleLayoutBinding((BubbleLayout) rootView, distanceText, editButton,
          memoText, nameText, periodText, shareButton);
    }
    // getResourceName turns the int ID into its full package:type/entry name, so the message says
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
