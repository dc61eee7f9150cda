/*
 * Binds the fragment_marintik_detail layout under a LinearLayout root: a description text, an
 * image, a pamphlet button and two download buttons, each with its own LinearLayout container.
 * inflate builds the tree, attaches it on request, then delegates to bind. bind searches for the
 * seven children in declaration order and constructs the instance only when every one is present.
 * Otherwise it throws with the resource name of the first missing id.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentMarintikDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  /**
   * bind requires both hDownloadButton and hDownloadLayout to be found as separate views, and the
   * same holds for the v pair below.
   */
  @NonNull
  public final Button hDownloadButton;

  @NonNull
  public final LinearLayout hDownloadLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button pamphletButton;

  @NonNull
  public final Button vDownloadButton;

  @NonNull
  public final LinearLayout vDownloadLayout;

  private FragmentMarintikDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull Button hDownloadButton,
      @NonNull LinearLayout hDownloadLayout, @NonNull ImageView imageView,
      @NonNull Button pamphletButton, @NonNull Button vDownloadButton,
      @NonNull LinearLayout vDownloadLayout) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.hDownloadButton = hDownloadButton;
    this.hDownloadLayout = hDownloadLayout;
    this.imageView = imageView;
    this.pamphletButton = pamphletButton;
    this.vDownloadButton = vDownloadButton;
    this.vDownloadLayout = vDownloadLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMarintikDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMarintikDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater only for layout parameters. Attaching happens after
    // inflation, and asking for it with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_marintik_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMarintikDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump past the constructor call straight to the
    // error path, with id left at the id that failed.
    missingId: {
      // The ids here mix jp.dordetia.kaichouzutile2.R and this package's R. Each lookup succeeds
      // only if its constant matches the id in the inflated layout.
      id = jp.dordetia.kaichouzutile2.R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.hDownloadButton;
      Button hDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (hDownloadButton == null) {
        break missingId;
      }

      id = R.id.hDownloadLayout;
      LinearLayout hDownloadLayout = ViewBindings.findChildViewById(rootView, id);
      if (hDownloadLayout == null) {
        break missingId;
      }

      // Example: if the first three lookups succeed and imageView is not found, the break leaves
      // id equal to jp.dordetia.kaichouzutile2.R.id.imageView. The message names that resource,
      // and pamphletButton and the later views are never searched.
      id = jp.dordetia.kaichouzutile2.R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.pamphletButton;
      Button pamphletButton = ViewBindings.findChildViewById(rootView, id);
      if (pamphletButton == null) {
        break missingId;
      }

      id = R.id.vDownloadButton;
      Button vDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (vDownloadButton == null) {
        break missingId;
      }

      id = R.id.vDownloadLayout;
      LinearLayout vDownloadLayout = ViewBindings.findChildViewById(rootView, id);
      if (vDownloadLayout == null) {
        break missingId;
      }

      // Every argument is non-null at this point, but a root that is not a LinearLayout still
      // fails the cast.
      return new FragmentMarintikDetailBinding((LinearLayout) rootView, descriptionTextView,
          hDownloadButton, hDownloadLayout, imageView, pamphletButton, vDownloadButton,
          vDownloadLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
