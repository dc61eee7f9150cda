/*
 * Turns the fragment_point_search layout into a holder of typed view references with a
 * LinearLayout root. inflate builds the tree and passes its root to bind. bind finds eight
 * required descendants by id, stops at the first that is missing, and throws with that id's
 * resource name. The layout field is the root itself rather than a child, so it and getRoot refer
 * to the same view.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentPointSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView cancelButton;

  @NonNull
  public final TextView editCancelButton;

  @NonNull
  public final ImageView expandButton;

  /**
   * The same object as rootView, taken by casting the root, not by a child lookup.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final LinearLayout parentLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerView2;

  @NonNull
  public final EditText searchEditText;

  /**
   * Private; only bind calls it, once every lookup has succeeded.
   */
  private FragmentPointSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton,
      @NonNull ImageView cancelButton, @NonNull TextView editCancelButton,
      @NonNull ImageView expandButton, @NonNull LinearLayout layout,
      @NonNull LinearLayout parentLayout, @NonNull RecyclerView recyclerView,
      @NonNull RecyclerView recyclerView2, @NonNull EditText searchEditText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cancelButton = cancelButton;
    this.editCancelButton = editCancelButton;
    this.expandButton = expandButton;
    this.layout = layout;
    this.parentLayout = parentLayout;
    this.recyclerView = recyclerView;
    this.recyclerView2 = recyclerView2;
    this.searchEditText = searchEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPointSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPointSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here, and the optional addView below performs the
    // attach.
    View root = inflater.inflate(R.layout.fragment_point_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPointSearchBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order below, and id keeps the last one tried, so the first missing view
    // is the one reported.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.cancelButton;
      ImageView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.editCancelButton;
      TextView editCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (editCancelButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.expandButton;
      ImageView expandButton = ViewBindings.findChildViewById(rootView, id);
      if (expandButton == null) {
        break missingId;
      }

      // findChildViewById searches only beneath the root and would not match the root's own id, so
      // the root is cast directly. This step cannot fail the missing-id check, but a
      // non-LinearLayout root throws a ClassCastException here.
      LinearLayout layout = (LinearLayout) rootView;

      id = jp.dordetia.kaichouzutile2.R.id.parentLayout;
      LinearLayout parentLayout = ViewBindings.findChildViewById(rootView, id);
      if (parentLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.recyclerView2;
      RecyclerView recyclerView2 = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView2 == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      // Reached only when all eight child lookups returned views. rootView is passed both as the
      // root and, through layout, as a field.
      return new FragmentPointSearchBinding((LinearLayout) rootView, backButton, cancelButton,
          editCancelButton, expandButton, layout, parentLayout, recyclerView, recyclerView2,
          searchEditText);
    }
    // Turns the numeric id into its resource name. For example, a layout missing recyclerView2
    // reports that id after backButton through recyclerView were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
