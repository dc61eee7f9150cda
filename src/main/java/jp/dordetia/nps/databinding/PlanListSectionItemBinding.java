/*
 * Wraps plan_list_section_item, a RelativeLayout holding one labelText, and exposes the root
 * twice: privately as rootView for getRoot and publicly as layout. inflate loads the layout and
 * calls bind, which can fail on a missing view only when labelText is absent.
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

public final class PlanListSectionItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView labelText;

  /**
   * Same object as rootView; bind takes it from the root by cast rather than by an ID lookup.
   */
  @NonNull
  public final RelativeLayout layout;

  private PlanListSectionItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView labelText,
      @NonNull RelativeLayout layout) {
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
  public static PlanListSectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlanListSectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.plan_list_section_item, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlanListSectionItemBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // Because this is not looked up, only labelText can ever be reported missing; a root that is
      // not a RelativeLayout throws ClassCastException here instead.
      RelativeLayout layout = (RelativeLayout) rootView;

      return new PlanListSectionItemBinding((RelativeLayout) rootView, labelText, layout);
    }
    // id can only hold the labelText ID here, since that is the only lookup that can break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
