/*
 * Binds the layout fragment_layer_setting_dialog: a LinearLayout root with a RecyclerView and an
 * included header exposed through CommonDialogHeaderBinding. inflate builds the view tree and
 * hands it to bind. bind checks the header first, then the list, and throws NullPointerException
 * naming whichever is missing first.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dordetia.nps.R;

public final class FragmentLayerSettingDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CommonDialogHeaderBinding dialogHeader;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Private; instances exist only after bind has found both children.
   */
  private FragmentLayerSettingDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CommonDialogHeaderBinding dialogHeader, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.dialogHeader = dialogHeader;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLayerSettingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLayerSettingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters. addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_layer_setting_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLayerSettingDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.dialogHeader;
      View dialogHeader = ViewBindings.findChildViewById(rootView, id);
      if (dialogHeader == null) {
        break missingId;
      }
      CommonDialogHeaderBinding binding_dialogHeader = CommonDialogHeaderBinding.bind(dialogHeader);

      // This ID comes from jp.dordetia.kaichouzutile2.R rather than this package's R, so the
      // layout's RecyclerView must carry that ID.
      id = jp.dordetia.kaichouzutile2.R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; another root class throws ClassCastException.
      return new FragmentLayerSettingDialogBinding((LinearLayout) rootView, binding_dialogHeader,
          recyclerView);
    }
    // If the header is missing, recyclerView is never looked up and the message names
    // dialogHeader.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
