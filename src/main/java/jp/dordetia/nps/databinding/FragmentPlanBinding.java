/*
 * Turns the fragment_plan layout into a holder of typed view references. inflate builds the view
 * tree from the layout and passes its root to bind. bind looks up each of thirteen required child
 * views by id and hands them, with the root, to the private constructor. Callers either inflate a
 * new tree or bind one they already have, and getRoot returns the top LinearLayout. A missing
 * child makes bind throw rather than leave a null field, so every field of a constructed instance
 * is set and never changes.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentPlanBinding implements ViewBinding {
  /**
   * Top of the bound tree. bind casts it to LinearLayout, so a layout whose root is another type
   * fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton allSelectButton;

  @NonNull
  public final LinearLayout bottomView;

  @NonNull
  public final TextView createTextButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageButton disableButton;

  @NonNull
  public final CoordinatorLayout mainLayout;

  @NonNull
  public final RelativeLayout notFoundLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final Button sortDepartureAtButton;

  @NonNull
  public final Button sortLineButton;

  @NonNull
  public final Button sortNameButton;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view.
   */
  private FragmentPlanBinding(@NonNull LinearLayout rootView, @NonNull ImageButton allSelectButton,
      @NonNull LinearLayout bottomView, @NonNull TextView createTextButton,
      @NonNull ImageButton deleteButton, @NonNull ImageButton disableButton,
      @NonNull CoordinatorLayout mainLayout, @NonNull RelativeLayout notFoundLayout,
      @NonNull RecyclerView recyclerView, @NonNull EditText searchEditText,
      @NonNull ImageButton shareButton, @NonNull Button sortDepartureAtButton,
      @NonNull Button sortLineButton, @NonNull Button sortNameButton) {
    this.rootView = rootView;
    this.allSelectButton = allSelectButton;
    this.bottomView = bottomView;
    this.createTextButton = createTextButton;
    this.deleteButton = deleteButton;
    this.disableButton = disableButton;
    this.mainLayout = mainLayout;
    this.notFoundLayout = notFoundLayout;
    this.recyclerView = recyclerView;
    this.searchEditText = searchEditText;
    this.shareButton = shareButton;
    this.sortDepartureAtButton = sortDepartureAtButton;
    this.sortLineButton = sortLineButton;
    this.sortNameButton = sortNameButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. The root therefore gets no layout params from a
   * container, and the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater build layout params suited to the
    // parent's type without adding the root. The addView below does the attaching, so callers
    // passing true must supply a non-null parent.
    View root = inflater.inflate(R.layout.fragment_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, and the lookups search only below the root, so the result is
    // the same either way.
    return bind(root);
  }

  @NonNull
  public static FragmentPlanBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block, so after a break it still holds the id whose lookup
    // failed, for the error message.
    int id;
    // The first null lookup breaks out and later views are not searched. For example, if
    // deleteButton is absent, allSelectButton through createTextButton are found, id is left at
    // deleteButton's id, and the exception names deleteButton.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.allSelectButton;
      // findChildViewById searches the root's descendants and returns null, not an exception, when
      // no view carries the id.
      ImageButton allSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (allSelectButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.bottomView;
      LinearLayout bottomView = ViewBindings.findChildViewById(rootView, id);
      if (bottomView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.createTextButton;
      TextView createTextButton = ViewBindings.findChildViewById(rootView, id);
      if (createTextButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.disableButton;
      ImageButton disableButton = ViewBindings.findChildViewById(rootView, id);
      if (disableButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.mainLayout;
      CoordinatorLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.notFoundLayout;
      RelativeLayout notFoundLayout = ViewBindings.findChildViewById(rootView, id);
      if (notFoundLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sortDepartureAtButton;
      Button sortDepartureAtButton = ViewBindings.findChildViewById(rootView, id);
      if (sortDepartureAtButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sortLineButton;
      Button sortLineButton = ViewBindings.findChildViewById(rootView, id);
      if (sortLineButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sortNameButton;
      Button sortNameButton = ViewBindings.findChildViewById(rootView, id);
      if (sortNameButton == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups found a view.
      return new FragmentPlanBinding((LinearLayout) rootView, allSelectButton, bottomView,
          createTextButton, deleteButton, disableButton, mainLayout, notFoundLayout, recyclerView,
          searchEditText, shareButton, sortDepartureAtButton, sortLineButton, sortNameButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message says
    // which view is missing instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
