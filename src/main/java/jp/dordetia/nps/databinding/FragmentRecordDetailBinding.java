/*
 * Binds the fragment_record_detail layout by exposing its root FrameLayout and ten typed child
 * views, among them two text fields, a switch, a list and a LineView. inflate creates the views
 * and passes the root to bind. bind resolves each id in field order and aborts with a
 * NullPointerException naming the first one it cannot find. When all are present, it fills the
 * final fields through the private constructor.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.LineView;

public final class FragmentRecordDetailBinding implements ViewBinding {
  /**
   * The root here is a FrameLayout, so getRoot and the cast in bind use that type, not
   * LinearLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView distanceText;

  /**
   * A FrameLayout nested under the root; it is a separate view from rootView.
   */
  @NonNull
  public final FrameLayout lineLayout;

  @NonNull
  public final LineView lineView;

  @NonNull
  public final EditText memoEditText;

  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final TextView periodText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView resetIgnoreImagesText;

  @NonNull
  public final TextView speedText;

  @NonNull
  public final Switch toggleSwitch;

  /**
   * Reached only from bind, after every child has passed its null check.
   */
  private FragmentRecordDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView distanceText, @NonNull FrameLayout lineLayout, @NonNull LineView lineView,
      @NonNull EditText memoEditText, @NonNull EditText nameEditText, @NonNull TextView periodText,
      @NonNull RecyclerView recyclerView, @NonNull TextView resetIgnoreImagesText,
      @NonNull TextView speedText, @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.distanceText = distanceText;
    this.lineLayout = lineLayout;
    this.lineView = lineView;
    this.memoEditText = memoEditText;
    this.nameEditText = nameEditText;
    this.periodText = periodText;
    this.recyclerView = recyclerView;
    this.resetIgnoreImagesText = resetIgnoreImagesText;
    this.speedText = speedText;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent, so the root's layout_ attributes are not applied
    // until a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns this layout's root; passing the parent still
    // lets the inflater create matching layout params.
    View root = inflater.inflate(R.layout.fragment_record_detail, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // The labeled block turns every failed lookup into one jump to the shared throw.
    missingId: {
      id = R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = R.id.lineLayout;
      FrameLayout lineLayout = ViewBindings.findChildViewById(rootView, id);
      if (lineLayout == null) {
        break missingId;
      }

      id = R.id.lineView;
      // The result is cast to LineView at assignment, so the view under this id must be a LineView
      // or a subclass, otherwise ClassCastException.
      LineView lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = R.id.memoEditText;
      EditText memoEditText = ViewBindings.findChildViewById(rootView, id);
      if (memoEditText == null) {
        break missingId;
      }

      id = R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = R.id.periodText;
      TextView periodText = ViewBindings.findChildViewById(rootView, id);
      if (periodText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.resetIgnoreImagesText;
      TextView resetIgnoreImagesText = ViewBindings.findChildViewById(rootView, id);
      if (resetIgnoreImagesText == null) {
        break missingId;
      }

      id = R.id.speedText;
      TextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      id = R.id.toggleSwitch;
      // Last lookup; if only this one fails, the nine before it succeed and the exception names
      // the toggleSwitch id.
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new FragmentRecordDetailBinding((FrameLayout) rootView, distanceText, lineLayout,
          lineView, memoEditText, nameEditText, periodText, recyclerView, resetIgnoreImagesText,
          speedText, toggleSwitch);
    }
    // id holds the first absent view; getResourceName renders it as package:id/name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
