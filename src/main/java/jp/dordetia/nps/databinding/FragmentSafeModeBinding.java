/*
 * Binds the fragment_safe_mode layout: a LinearLayout root holding five text views, five
 * FrameLayout children and a RecyclerView. Both inflate overloads lead to bind, which finds all
 * eleven children in a fixed order. It then returns a binding holding them, or throws a
 * NullPointerException naming the first one it misses. Callers read the public final fields
 * afterwards; nothing is looked up again after construction.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentSafeModeBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot with its LinearLayout
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public final FrameLayout contactButton;

  @NonNull
  public final FrameLayout createBackupButton;

  @NonNull
  public final TextView dataVersionTextView;

  @NonNull
  public final FrameLayout disableAllRecordButton;

  @NonNull
  public final FrameLayout disableCreateIntervalButton;

  @NonNull
  public final FrameLayout finishButton;

  /**
   * Only the view reference is held; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView safeModeMessage1TextView;

  @NonNull
  public final TextView safeModeMessage2TextView;

  @NonNull
  public final TextView safeModeMessage3TextView;

  /**
   * Takes the root and every child already resolved, so a constructed binding never holds a null
   * field.
   */
  private FragmentSafeModeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView appVersionTextView, @NonNull FrameLayout contactButton,
      @NonNull FrameLayout createBackupButton, @NonNull TextView dataVersionTextView,
      @NonNull FrameLayout disableAllRecordButton,
      @NonNull FrameLayout disableCreateIntervalButton, @NonNull FrameLayout finishButton,
      @NonNull RecyclerView recyclerView, @NonNull TextView safeModeMessage1TextView,
      @NonNull TextView safeModeMessage2TextView, @NonNull TextView safeModeMessage3TextView) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
    this.contactButton = contactButton;
    this.createBackupButton = createBackupButton;
    this.dataVersionTextView = dataVersionTextView;
    this.disableAllRecordButton = disableAllRecordButton;
    this.disableCreateIntervalButton = disableCreateIntervalButton;
    this.finishButton = finishButton;
    this.recyclerView = recyclerView;
    this.safeModeMessage1TextView = safeModeMessage1TextView;
    this.safeModeMessage2TextView = safeModeMessage2TextView;
    this.safeModeMessage3TextView = safeModeMessage3TextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSafeModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the returned root is unattached and gets
    // no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSafeModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the view. When attachToParent is true, the root is added
    // with addView just below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_safe_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSafeModeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // If any lookup below returns null, the break leaves the block with id set to that view's
    // constant, and control drops to the error lines after it.
    missingId: {
      // These ids are read from the jp.dordetia.kaichouzutile2 R class. findChildViewById matches
      // by integer value, so each one must equal the id the inflated layout carries.
      id = jp.dordetia.kaichouzutile2.R.id.appVersionTextView;
      TextView appVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (appVersionTextView == null) {
        break missingId;
      }

      // Lookups run in field order, which decides the reported name when several views are absent.
      // If both contactButton and finishButton are missing, the exception names contactButton,
      // because its check comes first and ends the search.
      id = jp.dordetia.kaichouzutile2.R.id.contactButton;
      FrameLayout contactButton = ViewBindings.findChildViewById(rootView, id);
      if (contactButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.createBackupButton;
      FrameLayout createBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (createBackupButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.dataVersionTextView;
      TextView dataVersionTextView = ViewBindings.findChildViewById(rootView, id);
      if (dataVersionTextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.disableAllRecordButton;
      FrameLayout disableAllRecordButton = ViewBindings.findChildViewById(rootView, id);
      if (disableAllRecordButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.disableCreateIntervalButton;
      FrameLayout disableCreateIntervalButton = ViewBindings.findChildViewById(rootView, id);
      if (disableCreateIntervalButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.finishButton;
      FrameLayout finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.recyclerView;
      // The generic result of findChildViewById is assigned to the declared type. A child with
      // this id that is not a RecyclerView therefore fails with a ClassCastException rather than
      // being reported as missing.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.safeModeMessage1TextView;
      TextView safeModeMessage1TextView = ViewBindings.findChildViewById(rootView, id);
      if (safeModeMessage1TextView == null) {
        break missingId;
      }

      // This id is read from the jp.dordetia.nps constants imported at the top, unlike the
      // surrounding lookups, so its int value must match the id the inflated view carries.
      id = R.id.safeModeMessage2TextView;
      TextView safeModeMessage2TextView = ViewBindings.findChildViewById(rootView, id);
      if (safeModeMessage2TextView == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.safeModeMessage3TextView;
      TextView safeModeMessage3TextView = ViewBindings.findChildViewById(rootView, id);
      if (safeModeMessage3TextView == null) {
        break missingId;
      }

      // Every argument here has passed its null check above; the root cast still requires the
      // layout's top view to be a LinearLayout.
      return new FragmentSafeModeBinding((LinearLayout) rootView, appVersionTextView, contactButton,
          createBackupButton, dataVersionTextView, disableAllRecordButton,
          disableCreateIntervalButton, finishButton, recyclerView, safeModeMessage1TextView,
          safeModeMessage2TextView, safeModeMessage3TextView);
    }
    // Reached only through a break. getResourceName maps the stored int back to its full name, and
    // throws Resources.NotFoundException instead if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
