/*
 * Gives typed access to the fifteen TextViews of the ais_info_bubble_layout, whose root is a
 * Mapbox BubbleLayout. The inflate overloads inflate the layout detached, optionally add it to a
 * parent, and then call bind; bind can also be called directly on a view inflated elsewhere. bind
 * looks the TextViews up one after another in alphabetical order of their field names. It builds
 * the instance only when every one of them exists, so callers can write to any field without null
 * checks.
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

public final class AisInfoBubbleLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as BubbleLayout so callers
   * need no cast.
   */
  @NonNull
  private final BubbleLayout rootView;

  @NonNull
  public final TextView callsignTextView;

  @NonNull
  public final TextView cogTextView;

  @NonNull
  public final TextView destTextView;

  @NonNull
  public final TextView hdgTextView;

  @NonNull
  public final TextView imoTextView;

  @NonNull
  public final TextView lasttimeTextView;

  @NonNull
  public final TextView latitudeTextView;

  @NonNull
  public final TextView lengthTextView;

  @NonNull
  public final TextView longitudeTextView;

  @NonNull
  public final TextView mmsiTextView;

  @NonNull
  public final TextView navistatTextView;

  @NonNull
  public final TextView shiptypeTextView;

  @NonNull
  public final TextView sogTextView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView widthTextView;

  /**
   * Private, so instances come only from bind after each reference has been checked for null. All
   * fifteen TextView parameters share one type, so swapping two arguments would still compile but
   * bind the wrong view to a field; keep the argument order matching the field order.
   */
  private AisInfoBubbleLayoutBinding(@NonNull BubbleLayout rootView,
      @NonNull TextView callsignTextView, @NonNull TextView cogTextView,
      @NonNull TextView destTextView, @NonNull TextView hdgTextView, @NonNull TextView imoTextView,
      @NonNull TextView lasttimeTextView, @NonNull TextView latitudeTextView,
      @NonNull TextView lengthTextView, @NonNull TextView longitudeTextView,
      @NonNull TextView mmsiTextView, @NonNull TextView navistatTextView,
      @NonNull TextView shiptypeTextView, @NonNull TextView sogTextView,
      @NonNull TextView titleTextView, @NonNull TextView widthTextView) {
    this.rootView = rootView;
    this.callsignTextView = callsignTextView;
    this.cogTextView = cogTextView;
    this.destTextView = destTextView;
    this.hdgTextView = hdgTextView;
    this.imoTextView = imoTextView;
    this.lasttimeTextView = lasttimeTextView;
    this.latitudeTextView = latitudeTextView;
    this.lengthTextView = lengthTextView;
    this.longitudeTextView = longitudeTextView;
    this.mmsiTextView = mmsiTextView;
    this.navistatTextView = navistatTextView;
    this.shiptypeTextView = shiptypeTextView;
    this.sogTextView = sogTextView;
    this.titleTextView = titleTextView;
    this.widthTextView = widthTextView;
  }

  @Override
  @NonNull
  public BubbleLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AisInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AisInfoBubbleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not asked to attach, so the view returned is the bubble root itself and not
    // the parent.
    View root = inflater.inflate(R.layout.ais_info_bubble_layout, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly. When it is false, parent only supplies layout params to the inflater.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AisInfoBubbleLayoutBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be named in the exception.
    int id;
    // A failed check breaks out of this labelled block and skips the return, leaving id at the
    // failing view. For example, if callsignTextView through latitudeTextView are found but
    // lengthTextView is not, the eighth check breaks out, id holds lengthTextView's id, and the
    // remaining seven lookups are never made.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.callsignTextView;
      TextView callsignTextView = ViewBindings.findChildViewById(rootView, id);
      if (callsignTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.cogTextView;
      TextView cogTextView = ViewBindings.findChildViewById(rootView, id);
      if (cogTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.destTextView;
      TextView destTextView = ViewBindings.findChildViewById(rootView, id);
      if (destTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.hdgTextView;
      TextView hdgTextView = ViewBindings.findChildViewById(rootView, id);
      if (hdgTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.imoTextView;
      TextView imoTextView = ViewBindings.findChildViewById(rootView, id);
      if (imoTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.lasttimeTextView;
      TextView lasttimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (lasttimeTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latitudeTextView;
      TextView latitudeTextView = ViewBindings.findChildViewById(rootView, id);
      if (latitudeTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.lengthTextView;
      TextView lengthTextView = ViewBindings.findChildViewById(rootView, id);
      if (lengthTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.longitudeTextView;
      TextView longitudeTextView = ViewBindings.findChildViewById(rootView, id);
      if (longitudeTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.mmsiTextView;
      TextView mmsiTextView = ViewBindings.findChildViewById(rootView, id);
      if (mmsiTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.navistatTextView;
      TextView navistatTextView = ViewBindings.findChildViewById(rootView, id);
      if (navistatTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.shiptypeTextView;
      TextView shiptypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (shiptypeTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sogTextView;
      TextView sogTextView = ViewBindings.findChildViewById(rootView, id);
      if (sogTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.widthTextView;
      TextView widthTextView = ViewBindings.findChildViewById(rootView, id);
      if (widthTextView == null) {
        break missingId;
      }

      // Reached only after all fifteen checks pass. The cast throws ClassCastException if the root
      // is not a BubbleLayout.
      return new AisInfoBubbleLayoutBinding((BubbleLayout) rootView, callsignTextView, cogTextView,
          destTextView, hdgTextView, imoTextView, lasttimeTextView, latitudeTextView,
          lengthTextView, longitudeTextView, mmsiTextView, navistatTextView, shiptypeTextView,
          sogTextView, titleTextView, widthTextView);
    }
    // Runs only on the break path, naming the first missing view; if the resources do not know the
    // id, getResourceName throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
