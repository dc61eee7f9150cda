/*
 * Binds the views of the fragment_reload_exif_cache_dialog layout to typed fields: a LinearLayout
 * root, a button, a message layout, a text view, and two nested bindings for the header and
 * progress children. Both inflate overloads inflate the layout and end in bind. bind searches the
 * tree for every required child and either builds the binding or throws a NullPointerException
 * naming the first child it could not find. The fields are final and set once in the private
 * constructor, so a binding can only be obtained through bind or inflate.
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

public final class FragmentReloadExifCacheDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final LinearLayout debugMessageLayout;

  @NonNull
  public final TextView debugText;

  /**
   * Nested binding built by CommonDialogHeaderBinding.bind from the child view with this id, so it
   * is created in the same bind call as this binding.
   */
  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final ProgressLayoutBinding progressLayout;

  private FragmentReloadExifCacheDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeButton, @NonNull LinearLayout debugMessageLayout,
      @NonNull TextView debugText, @NonNull CommonDialogHeaderBinding dialogHeader,
      @NonNull ProgressLayoutBinding progressLayout) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.debugMessageLayout = debugMessageLayout;
    this.debugText = debugText;
    this.dialogHeader = dialogHeader;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReloadExifCacheDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a detached tree; the caller then places
    // getRoot() in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReloadExifCacheDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so parent only supplies layout params here. When
    // attachToParent is true, parent must be non-null, since addView is called on it next.
    View root = inflater.inflate(R.layout.fragment_reload_exif_cache_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReloadExifCacheDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // A break out of this labelled block skips the constructor call and lands on the error lines,
    // with id still holding the constant of the view that was not found.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.debugMessageLayout;
      LinearLayout debugMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (debugMessageLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.debugText;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      // The header is bound as soon as it is found, before progressLayout is looked up, so this
      // nested bind always runs first.
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      id = R.id.progressLayout;
      View progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      ProgressLayoutBinding binding_progressLayout = ProgressLayoutBinding.bind(progressLayout);

      // The root cast requires rootView to be a LinearLayout; any other view type fails here with
      // a ClassCastException even when every child was found.
      return new FragmentReloadExifCacheDialogBinding((LinearLayout) rootView, closeButton,
          debugMessageLayout, debugText, binding_dialogHeader, binding_progressLayout);
    }
    // getResourceName turns the stored int back into a full package:type/name string for the
    // message, for example the closeButton constant when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
