/*
 * Binds myspot_list_section_item, a RelativeLayout holding one TextView found by id. The layout
 * field is the root itself, so labelText is the only view that can be reported missing.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class MyspotListSectionItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final RelativeLayout layout;

  /**
   * Called only by bind, which passes the same object for rootView and layout.
   */
  private MyspotListSectionItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView labelText, @NonNull RelativeLayout layout) {
    this.rootView = rootView;
    this.labelText = labelText;
    this.layout = layout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyspotListSectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyspotListSectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here. When attachToParent is true it must be
    // non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.myspot_list_section_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyspotListSectionItemBinding bind(@NonNull View rootView) {
    int id;
    // If labelText is not found, id still holds its id and the NullPointerException names it. A
    // root that is not a RelativeLayout fails at the cast below with ClassCastException instead.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      RelativeLayout layout = (RelativeLayout) rootView;

      return new MyspotListSectionItemBinding((RelativeLayout) rootView, labelText, layout);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
