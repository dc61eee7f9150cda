/*
 * Binds the fragment_sea_rescue_dialog layout: a LinearLayout root with three FrameLayout
 * children, three text views and one image button. Both inflate overloads inflate the layout and
 * pass the result to bind. bind looks up each child by its integer id in a fixed order, then
 * returns a binding holding them all or throws a NullPointerException naming the first one it
 * could not find. The ids come from more than one constant class, including androidx.media, and a
 * lookup succeeds only where the numeric value matches the id on the inflated view.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentSeaRescueDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names are camel-case forms of the snake_case ids; for example, the id call_to_ban_call
   * gives callToBanCall.
   */
  @NonNull
  public final FrameLayout callToBanCall;

  @NonNull
  public final FrameLayout callToCoastGuard;

  @NonNull
  public final TextView latitude;

  @NonNull
  public final TextView longitude;

  @NonNull
  public final ImageButton reloadButton;

  /**
   * Looked up with an id from androidx.media rather than from the jp.dordetia packages.
   */
  @NonNull
  public final TextView time;

  @NonNull
  public final FrameLayout urlBanCall;

  private FragmentSeaRescueDialogBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout callToBanCall, @NonNull FrameLayout callToCoastGuard,
      @NonNull TextView latitude, @NonNull TextView longitude, @NonNull ImageButton reloadButton,
      @NonNull TextView time, @NonNull FrameLayout urlBanCall) {
    this.rootView = rootView;
    this.callToBanCall = callToBanCall;
    this.callToCoastGuard = callToCoastGuard;
    this.latitude = latitude;
    this.longitude = longitude;
    this.reloadButton = reloadButton;
    this.time = time;
    this.urlBanCall = urlBanCall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeaRescueDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree: nothing is attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeaRescueDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done with addView afterwards, not by the inflater, so a true flag with a null
    // parent throws there.
    View root = inflater.inflate(R.layout.fragment_sea_rescue_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSeaRescueDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // A null from any lookup jumps past the return to the lines after this block, leaving id at
    // that lookup's constant.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.call_to_ban_call;
      FrameLayout callToBanCall = ViewBindings.findChildViewById(rootView, id);
      if (callToBanCall == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.call_to_coast_guard;
      FrameLayout callToCoastGuard = ViewBindings.findChildViewById(rootView, id);
      if (callToCoastGuard == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latitude;
      TextView latitude = ViewBindings.findChildViewById(rootView, id);
      if (latitude == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.longitude;
      TextView longitude = ViewBindings.findChildViewById(rootView, id);
      if (longitude == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.reloadButton;
      ImageButton reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      // Matching is on the int value alone, so any view under the root carrying this id counts,
      // whichever class declared the constant.
      id = androidx.media.R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.url_ban_call;
      FrameLayout urlBanCall = ViewBindings.findChildViewById(rootView, id);
      if (urlBanCall == null) {
        break missingId;
      }

      // All seven children were found; the root cast still needs the layout's top view to be a
      // LinearLayout.
      return new FragmentSeaRescueDialogBinding((LinearLayout) rootView, callToBanCall,
          callToCoastGuard, latitude, longitude, reloadButton, time, urlBanCall);
    }
    // Turns the stored id into its full resource name for the exception text, for example the
    // url_ban_call constant when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
