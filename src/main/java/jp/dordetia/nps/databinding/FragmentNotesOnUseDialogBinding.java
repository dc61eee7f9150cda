/*
 * Binds the fragment_notes_on_use_dialog layout, whose RelativeLayout root must contain one Button
 * under the okButton ID. inflate inflates the layout and calls bind, which either returns an
 * instance holding both views or throws a NullPointerException naming the missing ID.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentNotesOnUseDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button okButton;

  private FragmentNotesOnUseDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull Button okButton) {
    this.rootView = rootView;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotesOnUseDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotesOnUseDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_notes_on_use_dialog, parent, false);
    // A true attachToParent needs a non-null parent, since the root is added with addView here
    // rather than by the inflater.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotesOnUseDialogBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, the code after this block runs only when okButton was not found, so id
    // there always holds that ID.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // The RelativeLayout cast comes after the lookup, so a root of another type fails with
      // ClassCastException, not the missing-view message.
      return new FragmentNotesOnUseDialogBinding((RelativeLayout) rootView, okButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
