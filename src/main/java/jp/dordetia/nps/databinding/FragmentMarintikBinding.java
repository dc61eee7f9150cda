/*
 * Binds the fragment_marintik layout, giving typed access to a description ScrollView and
 * TextView, a homePageButton and a RecyclerView under a LinearLayout root. inflate creates the
 * tree without letting the inflater attach it, adds it to parent on request, and passes the root
 * to bind. bind finds the four children in declaration order and builds the instance only when all
 * four are present. Otherwise it throws a NullPointerException naming the first id not found.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentMarintikBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView descriptionTextScrollView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final Button homePageButton;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentMarintikBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView descriptionTextScrollView, @NonNull TextView descriptionTextView,
      @NonNull Button homePageButton, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.descriptionTextScrollView = descriptionTextScrollView;
    this.descriptionTextView = descriptionTextView;
    this.homePageButton = homePageButton;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMarintikBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMarintikBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the layout root instead of parent, and that
    // root is what bind must receive. With a null parent, the root's own layout_ attributes are
    // not turned into LayoutParams.
    View root = inflater.inflate(R.layout.fragment_marintik, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView. If a child is missing, the exception comes after the view has
    // already been placed in parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMarintikBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Every id here comes from jp.dordetia.kaichouzutile2.R, while inflate uses this package's
      // layout constant. The lookups work only if those constants match the ids in the inflated
      // layout.
      id = jp.dordetia.kaichouzutile2.R.id.descriptionTextScrollView;
      // ViewBindings.findChildViewById searches the children of rootView. A null result triggers
      // the break that reports this id.
      ScrollView descriptionTextScrollView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextScrollView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.homePageButton;
      Button homePageButton = ViewBindings.findChildViewById(rootView, id);
      if (homePageButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentMarintikBinding((LinearLayout) rootView, descriptionTextScrollView,
          descriptionTextView, homePageButton, recyclerView);
    }
    // Reached only through a break, while id still holds the id of the failed lookup. A full
    // success returns inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
