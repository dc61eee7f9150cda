/*
 * Binds the fragment_my_spot layout, giving typed fields for its controls: a search EditText,
 * three sort buttons, four image buttons (select-all, delete, disable and share), a create
 * TextView, a RecyclerView, a not-found layout, a CoordinatorLayout and a bottom view. inflate
 * creates the tree and passes its root to bind, which looks up all thirteen children in
 * declaration order. The private constructor is called only when every lookup succeeds, so every
 * public field is non-null. Otherwise bind throws with the resource name of the first missing id.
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

public final class FragmentMySpotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton allSelectButton;

  @NonNull
  public final LinearLayout bottomView;

  /**
   * Typed as TextView, not Button, so only TextView members are reachable through this field even
   * though the name ends in Button.
   */
  @NonNull
  public final TextView createTextButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageButton disableButton;

  /**
   * A CoordinatorLayout found beneath the LinearLayout root. It is a different object from the one
   * getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout mainLayout;

  /**
   * Looked up like every other child, so the layout must contain this view whatever its
   * visibility. findViewById does not skip views that are hidden or gone.
   */
  @NonNull
  public final RelativeLayout notFoundLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchEditText;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final Button sortCreatedAtButton;

  @NonNull
  public final Button sortIconButton;

  @NonNull
  public final Button sortNameButton;

  private FragmentMySpotBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton allSelectButton, @NonNull LinearLayout bottomView,
      @NonNull TextView createTextButton, @NonNull ImageButton deleteButton,
      @NonNull ImageButton disableButton, @NonNull CoordinatorLayout mainLayout,
      @NonNull RelativeLayout notFoundLayout, @NonNull RecyclerView recyclerView,
      @NonNull EditText searchEditText, @NonNull ImageButton shareButton,
      @NonNull Button sortCreatedAtButton, @NonNull Button sortIconButton,
      @NonNull Button sortNameButton) {
    // The constructor only stores references and checks nothing. It stays private and is reached
    // only from bind, after all lookups have succeeded.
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
    this.sortCreatedAtButton = sortCreatedAtButton;
    this.sortIconButton = sortIconButton;
    this.sortNameButton = sortNameButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMySpotBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload uses no parent, so the root gets no LayoutParams from its layout attributes
    // until something adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMySpotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attachToParent is true. Otherwise the inflater would return parent
    // instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.fragment_my_spot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root goes to bind whether or not it was attached, so a missing child throws only after
    // any addView has already run.
    return bind(root);
  }

  @NonNull
  public static FragmentMySpotBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from top to bottom, and id is updated before each one, so a null result carries
    // that id out through the break. Example: with twelve views present and only sortNameButton
    // missing, all twelve earlier lookups run and the message names sortNameButton's resource.
    missingId: {
      // All ids in this method come from jp.dordetia.kaichouzutile2.R. Each lookup finds its view
      // only if that constant equals the id used in fragment_my_spot.
      id = jp.dordetia.kaichouzutile2.R.id.allSelectButton;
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
      // Uses the same constant as FragmentMarintikBinding's recyclerView lookup. Each binding
      // searches only within its own rootView, so the two do not clash.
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

      id = jp.dordetia.kaichouzutile2.R.id.sortCreatedAtButton;
      Button sortCreatedAtButton = ViewBindings.findChildViewById(rootView, id);
      if (sortCreatedAtButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sortIconButton;
      Button sortIconButton = ViewBindings.findChildViewById(rootView, id);
      if (sortIconButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.sortNameButton;
      Button sortNameButton = ViewBindings.findChildViewById(rootView, id);
      if (sortNameButton == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Four ImageButtons and three
      // Buttons share types, so swapping two of them would still compile but place views in the
      // wrong fields.
      return new FragmentMySpotBinding((LinearLayout) rootView, allSelectButton, bottomView,
          createTextButton, deleteButton, disableButton, mainLayout, notFoundLayout, recyclerView,
          searchEditText, shareButton, sortCreatedAtButton, sortIconButton, sortNameButton);
    }
    // getResourceName needs the id to exist among the resources. The message then reads "Missing
    // required view with ID: " followed by the package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
