/*
 * Wraps progress_layout, a LinearLayout root holding a ProgressBar and a message TextView, and
 * exposes those two children. Either inflate overload inflates the layout and passes it to bind.
 * bind looks up progressBar and then progressMessageTextView, and builds the object only when both
 * exist.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class ProgressLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressMessageTextView;

  /**
   * Private; instances come only from bind, once both children are found.
   */
  private ProgressLayoutBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull TextView progressMessageTextView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.progressMessageTextView = progressMessageTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; attaching is left to addView below, so the
    // layout root is what gets bound.
    View root = inflater.inflate(R.layout.progress_layout, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressLayoutBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below.
    int id;
    // If both children are missing, id still holds R.id.progressBar after the first break, so the
    // error names progressBar.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressMessageTextView;
      TextView progressMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (progressMessageTextView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the bound view is not a LinearLayout.
      return new ProgressLayoutBinding((LinearLayout) rootView, progressBar,
          progressMessageTextView);
    }
    // Turns the missing view's ID back into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
