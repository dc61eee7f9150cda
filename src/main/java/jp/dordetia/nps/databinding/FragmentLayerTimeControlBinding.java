/*
 * Binds the layout fragment_layer_time_control: a LinearLayout root with two FrameLayouts, an
 * inner LinearLayout, two TextViews and a SeekBar. It has no included layouts, so every field is a
 * plain view rather than a nested binding. inflate builds the tree and delegates to bind. bind
 * checks the six children in declaration order and throws NullPointerException naming the first
 * missing ID.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentLayerTimeControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound as a FrameLayout; the typed lookup in bind fails with ClassCastException if the layout
   * declares another class under this ID.
   */
  @NonNull
  public final FrameLayout beforeLayout;

  @NonNull
  public final TextView dateTextView;

  /**
   * An inner LinearLayout, a different view from rootView even though both share the type.
   */
  @NonNull
  public final LinearLayout dateTimeLayout;

  @NonNull
  public final TextView hourTextView;

  @NonNull
  public final FrameLayout nextLayout;

  @NonNull
  public final SeekBar seekBar;

  /**
   * Private; every argument has passed the null checks in bind.
   */
  private FragmentLayerTimeControlBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout beforeLayout, @NonNull TextView dateTextView,
      @NonNull LinearLayout dateTimeLayout, @NonNull TextView hourTextView,
      @NonNull FrameLayout nextLayout, @NonNull SeekBar seekBar) {
    this.rootView = rootView;
    this.beforeLayout = beforeLayout;
    this.dateTextView = dateTextView;
    this.dateTimeLayout = dateTimeLayout;
    this.hourTextView = hourTextView;
    this.nextLayout = nextLayout;
    this.seekBar = seekBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLayerTimeControlBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLayerTimeControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false. Attaching is done by addView only on request, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_layer_time_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLayerTimeControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The first of six lookups. id is reassigned before each one, so a break leaves it naming
      // the failed view.
      id = R.id.beforeLayout;
      FrameLayout beforeLayout = ViewBindings.findChildViewById(rootView, id);
      if (beforeLayout == null) {
        break missingId;
      }

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.dateTimeLayout;
      LinearLayout dateTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateTimeLayout == null) {
        break missingId;
      }

      id = R.id.hourTextView;
      TextView hourTextView = ViewBindings.findChildViewById(rootView, id);
      if (hourTextView == null) {
        break missingId;
      }

      id = R.id.nextLayout;
      FrameLayout nextLayout = ViewBindings.findChildViewById(rootView, id);
      if (nextLayout == null) {
        break missingId;
      }

      id = R.id.seekBar;
      // The last lookup; all six must succeed to reach the return.
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a LinearLayout.
      return new FragmentLayerTimeControlBinding((LinearLayout) rootView, beforeLayout, dateTextView,
          dateTimeLayout, hourTextView, nextLayout, seekBar);
    }
    // For example, with hourTextView absent, nextLayout and seekBar are never checked and the
    // message names hourTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
