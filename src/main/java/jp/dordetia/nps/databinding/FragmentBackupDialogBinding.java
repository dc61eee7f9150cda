/*
 * Gives typed access to the views of the fragment_backup_dialog layout. Both inflate overloads
 * build the view tree and pass it to bind. bind finds seven required children in a fixed order and
 * wraps the included header in its own binding. It constructs the object only after every lookup
 * succeeds, and the first child not found ends binding with an exception naming it.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentBackupDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts whatever root it is given to LinearLayout, so any other root
   * type fails at that cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backupSettingButton;

  @NonNull
  public final Button createBackupButton;

  @NonNull
  public final Button createNewButton;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final TextView historyMessageTextView;

  @NonNull
  public final TextView messageTextView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentBackupDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button backupSettingButton, @NonNull Button createBackupButton,
      @NonNull Button createNewButton, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull TextView historyMessageTextView, @NonNull TextView messageTextView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.backupSettingButton = backupSettingButton;
    this.createBackupButton = createBackupButton;
    this.createNewButton = createNewButton;
    this.dialogHeader = dialogHeader;
    this.historyMessageTextView = historyMessageTextView;
    this.messageTextView = messageTextView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBackupDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBackupDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so parent only supplies layout params. Attaching happens
    // through addView below, and attachToParent true with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.fragment_backup_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBackupDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    missingId: {
      id = R.id.backupSettingButton;
      Button backupSettingButton = ViewBindings.findChildViewById(rootView, id);
      if (backupSettingButton == null) {
        break missingId;
      }

      // This id comes from jp.dordetia.kaichouzutile2.R, not this package's R. The lookup succeeds
      // only if that constant equals the id the inflated layout gives the button.
      id = jp.dordetia.kaichouzutile2.R.id.createBackupButton;
      Button createBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (createBackupButton == null) {
        break missingId;
      }

      id = R.id.createNewButton;
      Button createNewButton = ViewBindings.findChildViewById(rootView, id);
      if (createNewButton == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // The header is an included layout bound by its own class, and any exception from that bind
      // propagates before the later ids are checked.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.historyMessageTextView;
      TextView historyMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (historyMessageTextView == null) {
        break missingId;
      }

      id = R.id.messageTextView;
      TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new FragmentBackupDialogBinding((LinearLayout) rootView, backupSettingButton,
          createBackupButton, createNewButton, binding_dialogHeader, historyMessageTextView,
          messageTextView, recyclerView);
    }
    // getResourceName yields the id's full name in package:type/entry form, which is appended to
    // the message. It throws Resources.NotFoundException instead if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
