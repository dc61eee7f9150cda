/*
 * Binds the fragment_record layout by exposing its root LinearLayout and thirteen child views as
 * final fields: buttons, a search field, a list, and containers. inflate creates the view tree and
 * hands it to bind. bind fetches the children by id in field order and builds the object through
 * the private constructor only when none is missing. When a child is missing it throws a
 * NullPointerException that carries the id's resource name.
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

public final class FragmentRecordBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot; it is the view bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton allSelectButton;

  @NonNull
  public final LinearLayout bottomView;

  /**
   * Declared as TextView, so the layout may place any TextView subclass under this id; the lookup
   * checks only that type.
   */
  @NonNull
  public final TextView createTextButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageButton disableButton;

  /**
   * A CoordinatorLayout child of the LinearLayout root, not the root itself.
   */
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
   * Private, so bind is the only path to an instance and every child field is set from a
   * null-checked lookup.
   */
  private FragmentRecordBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton allSelectButton, @NonNull LinearLayout bottomView,
      @NonNull TextView createTextButton, @NonNull ImageButton deleteButton,
      @NonNull ImageButton disableButton, @NonNull CoordinatorLayout mainLayout,
      @NonNull RelativeLayout notFoundLayout, @NonNull RecyclerView recyclerView,
      @NonNull EditText searchEditText, @NonNull ImageButton shareButton,
      @NonNull Button sortDepartureAtButton, @NonNull Button sortLineButton,
      @NonNull Button sortNameButton) {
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

  @NonNull
  public static FragmentRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params for the root; whoever adds getRoot() to a container
    // supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so inflate returns the layout root itself. With true it would
    // return the parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_record, parent, false);
    // Attaching is done here by hand, so a true flag needs a non-null parent or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // Each null lookup breaks out of this block to the throw after it; the return inside runs only
    // when every view was found.
    missingId: {
      id = R.id.allSelectButton;
      ImageButton allSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (allSelectButton == null) {
        break missingId;
      }

      id = R.id.bottomView;
      // bottomView must be a LinearLayout in the layout. Another type throws ClassCastException
      // when the generic result is assigned, rather than reaching the null check.
      LinearLayout bottomView = ViewBindings.findChildViewById(rootView, id);
      if (bottomView == null) {
        break missingId;
      }

      id = R.id.createTextButton;
      TextView createTextButton = ViewBindings.findChildViewById(rootView, id);
      if (createTextButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.disableButton;
      ImageButton disableButton = ViewBindings.findChildViewById(rootView, id);
      if (disableButton == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      CoordinatorLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.notFoundLayout;
      RelativeLayout notFoundLayout = ViewBindings.findChildViewById(rootView, id);
      if (notFoundLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // Only the RecyclerView under this id is found; a search of the descendants of rootView
      // stops at the first match.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.sortDepartureAtButton;
      Button sortDepartureAtButton = ViewBindings.findChildViewById(rootView, id);
      if (sortDepartureAtButton == null) {
        break missingId;
      }

      id = R.id.sortLineButton;
      Button sortLineButton = ViewBindings.findChildViewById(rootView, id);
      if (sortLineButton == null) {
        break missingId;
      }

      // Example: with sortLineButton and sortNameButton both absent, the break at sortLineButton
      // fires first, so only sortLineButton is named and this lookup never runs.
      id = R.id.sortNameButton;
      Button sortNameButton = ViewBindings.findChildViewById(rootView, id);
      if (sortNameButton == null) {
        break missingId;
      }

      // The cast to LinearLayout means bind fails with ClassCastException if given a view whose
      // root is another type.
      return new FragmentRecordBinding((LinearLayout) rootView, allSelectButton, bottomView,
          createTextButton, deleteButton, disableButton, mainLayout, notFoundLayout, recyclerView,
          searchEditText, shareButton, sortDepartureAtButton, sortLineButton, sortNameButton);
    }
    // getResourceName gives the package:id/name form of the first missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
