/*
 * Turns the fragment_point_inquiry_dialog layout into a holder of its LinearLayout root and its
 * one required TextView. inflate builds the tree and passes the root to bind. bind returns an
 * instance if that text view is present beneath the root, and otherwise throws a
 * NullPointerException naming its id.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentPointInquiryDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pointInquiryText;

  private FragmentPointInquiryDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pointInquiryText) {
    this.rootView = rootView;
    this.pointInquiryText = pointInquiryText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPointInquiryDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPointInquiryDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_point_inquiry_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPointInquiryDialogBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, a break here always means pointInquiryText was not found.
    missingId: {
      id = jp.dordetia.kaichouzutile2.R.id.pointInquiryText;
      TextView pointInquiryText = ViewBindings.findChildViewById(rootView, id);
      if (pointInquiryText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new FragmentPointInquiryDialogBinding((LinearLayout) rootView, pointInquiryText);
    }
    // Builds the message from the resource name of the single id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
