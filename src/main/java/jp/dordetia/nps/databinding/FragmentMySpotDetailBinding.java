/*
 * Binds the views of the fragment_my_spot_detail layout to typed final fields, so callers can
 * reach each child without looking it up again. An instance comes from either inflate overload,
 * which inflates the layout and passes its root to bind, or from calling bind directly on a root
 * that is already inflated. bind resolves every required child by ID in a fixed order and calls
 * the private constructor only when all of them are found. If any child is absent, no instance is
 * built and a NullPointerException names the first missing ID. The object holds only view
 * references and keeps no other state.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentMySpotDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field below is non-null after construction, because bind hands the constructor a
   * view only after checking it against null.
   */
  @NonNull
  public final ImageButton cancelEditLatLonButton;

  @NonNull
  public final TextView createdAtText;

  @NonNull
  public final EditText degDegreeEditText;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final EditText dmmDegreeEditText;

  @NonNull
  public final EditText dmmMinuteEditText;

  @NonNull
  public final EditText dmsDegreeEditText;

  @NonNull
  public final EditText dmsMinuteEditText;

  @NonNull
  public final EditText dmsSecondEditText;

  @NonNull
  public final LinearLayout editLatLonLayout;

  @NonNull
  public final FrameLayout flagLayout;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final TextView labelLatLonText;

  @NonNull
  public final LinearLayout latLonDEG;

  @NonNull
  public final LinearLayout latLonDMM;

  @NonNull
  public final LinearLayout latLonDMS;

  @NonNull
  public final FrameLayout latitudeLayout;

  @NonNull
  public final TextView latitudeText;

  @NonNull
  public final FrameLayout longitudeLayout;

  @NonNull
  public final TextView longitudeText;

  @NonNull
  public final EditText memoEditText;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final ImageButton setLatLonButton;

  @NonNull
  public final Switch toggleSwitch;

  /**
   * Private, so instances come only from bind, where every argument has already passed its null
   * check; it only stores references and does no lookups of its own.
   */
  private FragmentMySpotDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton cancelEditLatLonButton, @NonNull TextView createdAtText,
      @NonNull EditText degDegreeEditText, @NonNull TextView distanceText,
      @NonNull EditText dmmDegreeEditText, @NonNull EditText dmmMinuteEditText,
      @NonNull EditText dmsDegreeEditText, @NonNull EditText dmsMinuteEditText,
      @NonNull EditText dmsSecondEditText, @NonNull LinearLayout editLatLonLayout,
      @NonNull FrameLayout flagLayout, @NonNull ImageView iconImageView,
      @NonNull TextView labelLatLonText, @NonNull LinearLayout latLonDEG,
      @NonNull LinearLayout latLonDMM, @NonNull LinearLayout latLonDMS,
      @NonNull FrameLayout latitudeLayout, @NonNull TextView latitudeText,
      @NonNull FrameLayout longitudeLayout, @NonNull TextView longitudeText,
      @NonNull EditText memoEditText, @NonNull EditText nameEditText,
      @NonNull ImageButton setLatLonButton, @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.cancelEditLatLonButton = cancelEditLatLonButton;
    this.createdAtText = createdAtText;
    this.degDegreeEditText = degDegreeEditText;
    this.distanceText = distanceText;
    this.dmmDegreeEditText = dmmDegreeEditText;
    this.dmmMinuteEditText = dmmMinuteEditText;
    this.dmsDegreeEditText = dmsDegreeEditText;
    this.dmsMinuteEditText = dmsMinuteEditText;
    this.dmsSecondEditText = dmsSecondEditText;
    this.editLatLonLayout = editLatLonLayout;
    this.flagLayout = flagLayout;
    this.iconImageView = iconImageView;
    this.labelLatLonText = labelLatLonText;
    this.latLonDEG = latLonDEG;
    this.latLonDMM = latLonDMM;
    this.latLonDMS = latLonDMS;
    this.latitudeLayout = latitudeLayout;
    this.latitudeText = latitudeText;
    this.longitudeLayout = longitudeLayout;
    this.longitudeText = longitudeText;
    this.memoEditText = memoEditText;
    this.nameEditText = nameEditText;
    this.setLatLonButton = setLatLonButton;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same object bind received, narrowed by the FrameLayout cast made there.
    return rootView;
  }

  @NonNull
  public static FragmentMySpotDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): with no parent, the root is attached to no
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMySpotDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. Passing parent still
    // lets the inflater build the root's layout params from it, and the explicit addView below
    // does the attaching. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_my_spot_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing child is reported even though the root is already
    // attached to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMySpotDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // Every lookup sits inside this labeled block. A null result breaks out past the return, so
    // code after the block runs only on failure, with id holding the first ID that was not found,
    // and the later lookups never run.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.cancelEditLatLonButton;
      // findChildViewById is generic, so a view of another class under this ID fails the
      // assignment with ClassCastException and never reaches the null check.
      ImageButton cancelEditLatLonButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelEditLatLonButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.createdAtText;
      TextView createdAtText = ViewBindings.findChildViewById(rootView, id);
      if (createdAtText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.degDegreeEditText;
      EditText degDegreeEditText = ViewBindings.findChildViewById(rootView, id);
      if (degDegreeEditText == null) {
        break missingId;
      }

      // Example: if the layout lacked distanceText, the three lookups above succeed, this one
      // returns null, the break leaves id equal to R.id.distanceText, and the thrown message names
      // that resource.
      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dmmDegreeEditText;
      EditText dmmDegreeEditText = ViewBindings.findChildViewById(rootView, id);
      if (dmmDegreeEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dmmMinuteEditText;
      EditText dmmMinuteEditText = ViewBindings.findChildViewById(rootView, id);
      if (dmmMinuteEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dmsDegreeEditText;
      EditText dmsDegreeEditText = ViewBindings.findChildViewById(rootView, id);
      if (dmsDegreeEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dmsMinuteEditText;
      EditText dmsMinuteEditText = ViewBindings.findChildViewById(rootView, id);
      if (dmsMinuteEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dmsSecondEditText;
      EditText dmsSecondEditText = ViewBindings.findChildViewById(rootView, id);
      if (dmsSecondEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.editLatLonLayout;
      LinearLayout editLatLonLayout = ViewBindings.findChildViewById(rootView, id);
      if (editLatLonLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.flagLayout;
      FrameLayout flagLayout = ViewBindings.findChildViewById(rootView, id);
      if (flagLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.labelLatLonText;
      TextView labelLatLonText = ViewBindings.findChildViewById(rootView, id);
      if (labelLatLonText == null) {
        break missingId;
      }

      // All three of latLonDEG, latLonDMM and latLonDMS are required, so bind fails if any one of
      // them is absent from the layout, whichever of them is visible at runtime.
      id = jp.dordetia.kaichouzutile2.R.id.latLonDEG;
      LinearLayout latLonDEG = ViewBindings.findChildViewById(rootView, id);
      if (latLonDEG == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latLonDMM;
      LinearLayout latLonDMM = ViewBindings.findChildViewById(rootView, id);
      if (latLonDMM == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latLonDMS;
      LinearLayout latLonDMS = ViewBindings.findChildViewById(rootView, id);
      if (latLonDMS == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latitudeLayout;
      FrameLayout latitudeLayout = ViewBindings.findChildViewById(rootView, id);
      if (latitudeLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.latitudeText;
      TextView latitudeText = ViewBindings.findChildViewById(rootView, id);
      if (latitudeText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.longitudeLayout;
      FrameLayout longitudeLayout = ViewBindings.findChildViewById(rootView, id);
      if (longitudeLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.longitudeText;
      TextView longitudeText = ViewBindings.findChildViewById(rootView, id);
      if (longitudeText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.memoEditText;
      EditText memoEditText = ViewBindings.findChildViewById(rootView, id);
      if (memoEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.setLatLonButton;
      ImageButton setLatLonButton = ViewBindings.findChildViewById(rootView, id);
      if (setLatLonButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.toggleSwitch;
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // The FrameLayout cast comes after all lookups succeed, so a root of another type fails here
      // with ClassCastException, not with the missing-view message. The argument order must match
      // the constructor's parameter order.
      return new FragmentMySpotDetailBinding((FrameLayout) rootView, cancelEditLatLonButton,
          createdAtText, degDegreeEditText, distanceText, dmmDegreeEditText, dmmMinuteEditText,
          dmsDegreeEditText, dmsMinuteEditText, dmsSecondEditText, editLatLonLayout, flagLayout,
          iconImageView, labelLatLonText, latLonDEG, latLonDMM, latLonDMS, latitudeLayout,
          latitudeText, longitudeLayout, longitudeText, memoEditText, nameEditText,
          setLatLonButton, toggleSwitch);
    }
    // getResourceName gives the full package:type/entry form of the ID and throws
    // Resources.NotFoundException for an ID these resources do not know. The local variable may
    // share the label's name because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view therefore fails at bind time, before any instance exists, rather than later
    // as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
