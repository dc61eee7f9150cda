/*
 * Binds one row of the record list, whose root is a RelativeLayout, exposing its checkbox, texts,
 * line view, location button, thumbnail and switch as final fields. inflate creates the row and
 * delegates to bind, which resolves nine children below the root and also exposes the root itself
 * as layout. Any missing child stops binding with a NullPointerException that names it, so a
 * returned binding always has every field filled. getRoot and layout return the same object.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;
import jp.dordetia.nps.view.LineView;

/**
 * Holds no state beyond the view references, so one binding per inflated row is enough.
 */
public final class RecordListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final TextView endAtText;

  /**
   * Same object as rootView, exposed publicly because getRoot is the only other way to reach it.
   */
  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final LineView lineView;

  @NonNull
  public final ImageButton locationButton;

  @NonNull
  public final TextView nameTextView;

  @NonNull
  public final TextView startAtText;

  @NonNull
  public final ImageView thumbnailImage;

  @NonNull
  public final Switch toggleSwitch;

  private RecordListItemBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox check,
      @NonNull TextView distanceText, @NonNull TextView endAtText, @NonNull RelativeLayout layout,
      @NonNull LineView lineView, @NonNull ImageButton locationButton,
      @NonNull TextView nameTextView, @NonNull TextView startAtText,
      @NonNull ImageView thumbnailImage, @NonNull Switch toggleSwitch) {
    this.rootView = rootView;
    this.check = check;
    this.distanceText = distanceText;
    this.endAtText = endAtText;
    this.layout = layout;
    this.lineView = lineView;
    this.locationButton = locationButton;
    this.nameTextView = nameTextView;
    this.startAtText = startAtText;
    this.thumbnailImage = thumbnailImage;
    this.toggleSwitch = toggleSwitch;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only for layout params during inflation; the manual addView after it requires a
   * non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static RecordListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.record_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * ViewBindings.findChildViewById searches below the root only, child by child, so an ID carried
   * by the root itself is not matched here.
   */
  @NonNull
  public static RecordListItemBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.endAtText;
      TextView endAtText = ViewBindings.findChildViewById(rootView, id);
      if (endAtText == null) {
        break missingId;
      }

      // This cast sits between lookups, so a root that is not a RelativeLayout throws
      // ClassCastException after check, distanceText and endAtText are found but before lineView
      // is searched.
      RelativeLayout layout = (RelativeLayout) rootView;

      id = jp.dordetia.kaichouzutile2.R.id.lineView;
      LineView lineView = ViewBindings.findChildViewById(rootView, id);
      if (lineView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.locationButton;
      ImageButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.nameTextView;
      TextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.startAtText;
      TextView startAtText = ViewBindings.findChildViewById(rootView, id);
      if (startAtText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.thumbnailImage;
      ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.toggleSwitch;
      Switch toggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (toggleSwitch == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the same root is passed twice, once as
      // rootView and once as layout.
      return new RecordListItemBinding((RelativeLayout) rootView, check, distanceText, endAtText,
          layout, lineView, locationButton, nameTextView, startAtText, thumbnailImage, toggleSwitch
          );
    }
    // Control arrives here only through a break, so id is the ID of the first child that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
