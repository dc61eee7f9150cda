/*
 * Binds the fragment_clear_mapdata_dialog layout to typed fields: three buttons, a text view and
 * the included dialog header. inflate produces the view tree, and bind finds the five required
 * children one after another, stopping at the first absent one. Only if all are present does it
 * construct the binding, so callers never see a partly filled instance.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentClearMapdataDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, typed as the LinearLayout that bind cast it to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cacheClearButton;

  @NonNull
  public final Button deleteDownloadMapButton;

  @NonNull
  public final TextView deleteDownloadedMapTextView;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final Button resetMapDatabaseButton;

  private FragmentClearMapdataDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button cacheClearButton, @NonNull Button deleteDownloadMapButton,
      @NonNull TextView deleteDownloadedMapTextView,
      @NonNull CommonDialogHeaderBinding dialogHeader, @NonNull Button resetMapDatabaseButton) {
    this.rootView = rootView;
    this.cacheClearButton = cacheClearButton;
    this.deleteDownloadMapButton = deleteDownloadMapButton;
    this.deleteDownloadedMapTextView = deleteDownloadedMapTextView;
    this.dialogHeader = dialogHeader;
    this.resetMapDatabaseButton = resetMapDatabaseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClearMapdataDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClearMapdataDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the parent only provides layout params.
    // addView attaches afterwards when asked and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_clear_mapdata_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClearMapdataDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the one that was not found.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below, skipping
    // construction, while success returns from inside it.
    missingId: {
      id = R.id.cacheClearButton;
      Button cacheClearButton = ViewBindings.findChildViewById(rootView, id);
      if (cacheClearButton == null) {
        break missingId;
      }

      id = R.id.deleteDownloadMapButton;
      Button deleteDownloadMapButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDownloadMapButton == null) {
        break missingId;
      }

      id = R.id.deleteDownloadedMapTextView;
      TextView deleteDownloadedMapTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteDownloadedMapTextView == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // Wraps the included header view; an exception from CommonDialogHeaderBinding.bind
      // propagates before resetMapDatabaseButton is checked.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.resetMapDatabaseButton;
      Button resetMapDatabaseButton = ViewBindings.findChildViewById(rootView, id);
      if (resetMapDatabaseButton == null) {
        break missingId;
      }

      // Every field is non-null here, and the root cast requires a LinearLayout.
      return new FragmentClearMapdataDialogBinding((LinearLayout) rootView, cacheClearButton,
          deleteDownloadMapButton, deleteDownloadedMapTextView, binding_dialogHeader,
          resetMapDatabaseButton);
    }
    // Resolves the id to its resource name; an id with no name throws Resources.NotFoundException
    // rather than the intended exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
