/*
 * Binds the three-button fragment_record_from_continuation_dialog layout by exposing its root
 * LinearLayout and the buttons as final fields. The inflate overloads create the views and pass
 * the root to bind. bind finds each button by id and either builds the object or throws a
 * NullPointerException naming the first missing id.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentRecordFromContinuationDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button startCurrentButton;

  @NonNull
  public final Button startNewButton;

  /**
   * Only bind calls this, after each button lookup returned non-null.
   */
  private FragmentRecordFromContinuationDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull Button startCurrentButton,
      @NonNull Button startNewButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.startCurrentButton = startCurrentButton;
    this.startNewButton = startNewButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordFromContinuationDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Detached inflation with no parent; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordFromContinuationDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so bind gets the layout root; a true attachToParent then
    // adds it through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_record_from_continuation_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordFromContinuationDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Any null lookup breaks out of this block to the throw; the return inside runs only when all
    // three buttons exist.
    missingId: {
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.startCurrentButton;
      Button startCurrentButton = ViewBindings.findChildViewById(rootView, id);
      if (startCurrentButton == null) {
        break missingId;
      }

      // Example: if only startNewButton is absent, cancelButton and startCurrentButton are found,
      // this returns null, and the exception names startNewButton's id.
      id = R.id.startNewButton;
      Button startNewButton = ViewBindings.findChildViewById(rootView, id);
      if (startNewButton == null) {
        break missingId;
      }

      // The root passed to bind must be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentRecordFromContinuationDialogBinding((LinearLayout) rootView, cancelButton,
          startCurrentButton, startNewButton);
    }
    // Converts the first missing id to its package:id/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
