/*
 * Binds the marintik_list_item layout. inflate builds the tree and passes it to bind, which finds
 * the two children that have ids and returns a holder with final fields for them and for the root.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class MarintikListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final FrameLayout newLayout;

  private MarintikListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView,
      @NonNull LinearLayout layout, @NonNull FrameLayout newLayout) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.layout = layout;
    this.newLayout = newLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MarintikListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MarintikListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached, so parent only adds layout parameters. If attachToParent is
    // true, a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.marintik_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MarintikListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every lookup, so after a break it names the missing view. imageView is
    // checked first, so if both views are missing only imageView's resource is reported.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // layout is not looked up: it is the root itself, so the layout field and getRoot() return
      // the same object. A root that is not a LinearLayout fails here with ClassCastException,
      // before newLayout is searched.
      LinearLayout layout = (LinearLayout) rootView;

      id = jp.dordetia.kaichouzutile2.R.id.newLayout;
      FrameLayout newLayout = ViewBindings.findChildViewById(rootView, id);
      if (newLayout == null) {
        break missingId;
      }

      return new MarintikListItemBinding((LinearLayout) rootView, imageView, layout, newLayout);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
