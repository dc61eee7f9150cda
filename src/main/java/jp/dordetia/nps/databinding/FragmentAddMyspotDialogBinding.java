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

/**
 * {@link ViewBinding} binding class for layout {@layout fragment_add_myspot_dialog.xml}.
 * <p>
 * This class provides strongly-typed access to {@link View} objects that make up the layout,
 * eliminating the need to use {@link View#findViewById(int)} at runtime.
 * <p>
 * <em>Usage:</em>
 * <pre>
 * FragmentAddMyspotDialogBinding binding = FragmentAddMyspotDialogBinding.inflate(getLayoutInflater());
 * View rootView = binding.getRoot();
 * </pre>
 */
public final class FragmentAddMyspotDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final EditText mypointNameEditText;

  @NonNull
  public final Button saveButton;

  private FragmentAddMyspotDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull EditText mypointNameEditText,
      @NonNull Button saveButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.mypointNameEditText = mypointNameEditText;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddMyspotDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddMyspotDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching happens below so bind() receives the
    // layout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_add_myspot_dialog, parent, false);
    // Passing true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * cancelButton and saveButton take their ids from the jp.dordetia.kaichouzutile2 R class, and
   * mypointNameEditText from this package's R. Lookups run in field order, and the first missing
   * view is the one reported.
   */
  @NonNull
  public static FragmentAddMyspotDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.mypointNameEditText;
      EditText mypointNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (mypointNameEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      return new FragmentAddMyspotDialogBinding((LinearLayout) rootView, cancelButton,
          mypointNameEditText, saveButton);
    }
    // id still holds the failed lookup here, since every break leaves the block right after
    // assigning it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
