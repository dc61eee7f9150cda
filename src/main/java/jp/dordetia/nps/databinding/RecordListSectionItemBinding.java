/*
 * Binds a section header row of the record list: a RelativeLayout root with one label. bind looks
 * up labelText and reuses the root as layout, then either returns the binding or throws a
 * NullPointerException that names the missing label.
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

public final class RecordListSectionItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final RelativeLayout layout;

  private RecordListSectionItemBinding(@NonNull RelativeLayout rootView,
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
  public static RecordListSectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only when attachToParent is false; otherwise addView would be called
   * on null.
   */
  @NonNull
  public static RecordListSectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.record_list_section_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordListSectionItemBinding bind(@NonNull View rootView) {
    // id holds the view ID being looked up; on a miss it names the missing view.
    int id;
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // layout is the root itself, so no lookup can fail for it; a root of another type throws
      // ClassCastException here instead.
      RelativeLayout layout = (RelativeLayout) rootView;

      return new RecordListSectionItemBinding((RelativeLayout) rootView, labelText, layout);
    }
    // Only a missing labelText can lead here, since it is the single lookup in the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
