/*
 * Binds the backup_list_item layout, a LinearLayout row holding an info ImageButton and a label
 * TextView. bind finds the two children by id and fails on the first one that is missing. The
 * layout field is the root itself, not a child, so it needs no lookup.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class BackupListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton infoButton;

  @NonNull
  public final TextView labelTextView;

  /**
   * Same object as rootView, set in bind from the cast root.
   */
  @NonNull
  public final LinearLayout layout;

  private BackupListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton infoButton,
      @NonNull TextView labelTextView, @NonNull LinearLayout layout) {
    this.rootView = rootView;
    this.infoButton = infoButton;
    this.labelTextView = labelTextView;
    this.layout = layout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackupListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackupListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; with attachToParent true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.backup_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackupListItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be named in the exception.
    int id;
    // If infoButton is found but labelTextView is not, the break leaves id at labelTextView's id
    // and the exception names it.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.infoButton;
      ImageButton infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.labelTextView;
      TextView labelTextView = ViewBindings.findChildViewById(rootView, id);
      if (labelTextView == null) {
        break missingId;
      }

      // No lookup is made here: layout is the root cast to LinearLayout, so binding.layout and
      // getRoot() return the same object, and this step cannot reach the missing-view path.
      LinearLayout layout = (LinearLayout) rootView;

      return new BackupListItemBinding((LinearLayout) rootView, infoButton, labelTextView, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
