/*
 * Binds the fragment_save_plan_dialog layout to a LinearLayout root, four buttons and one
 * EditText. The inflate overloads produce the view tree and hand it to bind. bind resolves the
 * five children by id in declaration order and builds the binding, or throws a
 * NullPointerException naming the first child that is absent.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentSavePlanDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button finishButton;

  /**
   * The text field is handed out as is; this class neither reads nor writes its text.
   */
  @NonNull
  public final EditText nameEditText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button saveEdittedButton;

  private FragmentSavePlanDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull Button finishButton, @NonNull EditText nameEditText,
      @NonNull Button saveButton, @NonNull Button saveEdittedButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.finishButton = finishButton;
    this.nameEditText = nameEditText;
    this.saveButton = saveButton;
    this.saveEdittedButton = saveEdittedButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSavePlanDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a root that the caller will place in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSavePlanDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the inflater only uses parent for layout params; the addView
    // below does the attaching, so parent must not be null when the flag is true.
    View root = inflater.inflate(R.layout.fragment_save_plan_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSavePlanDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // Each break exits this block with id holding the absent view's constant; reaching the return
    // means all five lookups succeeded.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.finishButton;
      Button finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.nameEditText;
      EditText nameEditText = ViewBindings.findChildViewById(rootView, id);
      if (nameEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // This is the last lookup: if only this view is missing, the four found before it are
      // discarded and the message names saveEdittedButton.
      id = jp.dordetia.kaichouzutile2.R.id.saveEdittedButton;
      Button saveEdittedButton = ViewBindings.findChildViewById(rootView, id);
      if (saveEdittedButton == null) {
        break missingId;
      }

      return new FragmentSavePlanDialogBinding((LinearLayout) rootView, cancelButton, finishButton,
          nameEditText, saveButton, saveEdittedButton);
    }
    // The exception carries the resource name, so the failure points at the layout id itself
    // rather than surfacing later as a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
