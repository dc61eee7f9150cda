/*
 * Wraps the content_main view tree in one object whose public final fields give typed access to
 * its views, among them a Mapbox MapView, text and image views, floating action buttons and plain
 * buttons. inflate builds the tree with a LayoutInflater, may add it to a parent, and hands the
 * root to bind. bind looks up every child by id in a fixed order and passes them all to the
 * private constructor. The first id that finds nothing ends the lookups and becomes a
 * NullPointerException naming that id. The root must be a RelativeLayout, and the included
 * navigation info layout is wrapped in its own NavigationInfoLayoutBinding rather than exposed as
 * a view.
 */
package jp.dordetia.nps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.maps.MapView;

import jp.dordetia.nps.R;
import jp.dordetia.nps.mapscaleview.MapScaleView;
import jp.dordetia.nps.view.ConcentricCirclesView;

/**
 * {@link ViewBinding} binding class for layout {@layout content_main.xml}.
 * <p>
 * This class provides strongly-typed access to {@link View} objects that make up the layout,
 * eliminating the need to use {@link View#findViewById(int)} at runtime.
 * <p>
 * <em>Usage:</em>
 * <pre>
 * ContentMainBinding binding = ContentMainBinding.inflate(getLayoutInflater());
 * View rootView = binding.getRoot();
 * </pre>
 */
public final class ContentMainBinding implements ViewBinding {
  /**
   * Holds the same object as rootLayout, because bind passes the cast root for both arguments;
   * getRoot is the only way to read it from outside.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView aisText;

  @NonNull
  public final ConcentricCirclesView circlesView;

  @NonNull
  public final TextView cogText;

  /**
   * bind looks up this view with an id from the jp.dordetia.kaichouzutile2 R class, not from this
   * package's R.
   */
  @NonNull
  public final TextView corporateLoginStateText;

  @NonNull
  public final ImageView crossBottom;

  @NonNull
  public final ImageView crossCenter;

  @NonNull
  public final ImageView crossRight;

  @NonNull
  public final LinearLayout debugMessageLayout;

  @NonNull
  public final TextView debugText;

  @NonNull
  public final TextView directionText;

  @NonNull
  public final TableRow distanceLayout;

  @NonNull
  public final TextView distanceText;

  /**
   * Holds a nested binding rather than a View: bind finds the include's root as a plain View and
   * wraps it with NavigationInfoLayoutBinding.bind, so its children are reached through that
   * object's fields.
   */
  @NonNull
  public final NavigationInfoLayoutBinding includedNavigationInfoLayout;

  @NonNull
  public final TextView latitudeText;

  @NonNull
  public final FloatingActionButton layerFab;

  @NonNull
  public final FrameLayout layerTimeControlLayout;

  @NonNull
  public final TableRow locationLayout;

  @NonNull
  public final TextView longitudeText;

  /**
   * bind only stores this reference; nothing in this class calls into the map view.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final FloatingActionButton moveCenterFab;

  @NonNull
  public final FloatingActionButton mypointFab;

  @NonNull
  public final LinearLayout navigationArea;

  @NonNull
  public final FloatingActionButton navigationBanFab;

  /**
   * Found by R.id.navigationInfoLayout, an id separate from includedNavigationInfoLayout, and held
   * as a plain LinearLayout with no nested binding.
   */
  @NonNull
  public final LinearLayout navigationInfoLayout;

  @NonNull
  public final TextView networkStateText;

  @NonNull
  public final FrameLayout noticeCloseButton;

  @NonNull
  public final TextView noticeDateTextView;

  @NonNull
  public final RelativeLayout noticeLayout;

  @NonNull
  public final TextView noticeTextView;

  @NonNull
  public final TextView noticeTitleLabel;

  @NonNull
  public final Button planAddButton;

  @NonNull
  public final TextView planAssumedTimeTextView;

  @NonNull
  public final LinearLayout planControlLayout;

  @NonNull
  public final Button planEndButton;

  @NonNull
  public final Button planSaveButton;

  @NonNull
  public final TextView planTotalDisstanceTextView;

  @NonNull
  public final FloatingActionButton pointInquiryBanFab;

  @NonNull
  public final TextView recordingTextLabel;

  /**
   * Not looked up by id: bind casts the root itself to fill this field, so it can never be the
   * view reported as missing.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final FloatingActionButton rulerFab;

  @NonNull
  public final FrameLayout sampleLayout;

  @NonNull
  public final ImageView sampleSeaSurfaceTempleratureImage;

  @NonNull
  public final ImageView sampleWaveHeightSpeedImage;

  @NonNull
  public final ImageView sampleWindSpeedImage;

  @NonNull
  public final MapScaleView scaleView;

  @NonNull
  public final TextView sogText;

  @NonNull
  public final TextView zoomMessageTextView;

  /**
   * Only bind calls this, after checking every argument against null, so each field is non-null
   * for the life of the binding. Many parameters share a type (there are many TextView and
   * FloatingActionButton parameters), so if a pair is swapped here or in bind's argument list, the
   * code still compiles but the wrong views end up in the fields.
   */
  private ContentMainBinding(@NonNull RelativeLayout rootView, @NonNull TextView aisText,
      @NonNull ConcentricCirclesView circlesView, @NonNull TextView cogText,
      @NonNull TextView corporateLoginStateText, @NonNull ImageView crossBottom,
      @NonNull ImageView crossCenter, @NonNull ImageView crossRight,
      @NonNull LinearLayout debugMessageLayout, @NonNull TextView debugText,
      @NonNull TextView directionText, @NonNull TableRow distanceLayout,
      @NonNull TextView distanceText, @NonNull NavigationInfoLayoutBinding includedNavigationInfoLayout,
      @NonNull TextView latitudeText, @NonNull FloatingActionButton layerFab,
      @NonNull FrameLayout layerTimeControlLayout, @NonNull TableRow locationLayout,
      @NonNull TextView longitudeText, @NonNull MapView mapView,
      @NonNull FloatingActionButton moveCenterFab, @NonNull FloatingActionButton mypointFab,
      @NonNull LinearLayout navigationArea, @NonNull FloatingActionButton navigationBanFab,
      @NonNull LinearLayout navigationInfoLayout,
      @NonNull TextView networkStateText, @NonNull FrameLayout noticeCloseButton,
      @NonNull TextView noticeDateTextView, @NonNull RelativeLayout noticeLayout,
      @NonNull TextView noticeTextView, @NonNull TextView noticeTitleLabel,
      @NonNull Button planAddButton, @NonNull TextView planAssumedTimeTextView,
      @NonNull LinearLayout planControlLayout, @NonNull Button planEndButton,
      @NonNull Button planSaveButton, @NonNull TextView planTotalDisstanceTextView,
      @NonNull FloatingActionButton pointInquiryBanFab, @NonNull TextView recordingTextLabel,
      @NonNull RelativeLayout rootLayout, @NonNull FloatingActionButton rulerFab,
      @NonNull FrameLayout sampleLayout, @NonNull ImageView sampleSeaSurfaceTempleratureImage,
      @NonNull ImageView sampleWaveHeightSpeedImage, @NonNull ImageView sampleWindSpeedImage,
      @NonNull MapScaleView scaleView, @NonNull TextView sogText,
      @NonNull TextView zoomMessageTextView) {
    this.rootView = rootView;
    this.aisText = aisText;
    this.circlesView = circlesView;
    this.cogText = cogText;
    this.corporateLoginStateText = corporateLoginStateText;
    this.crossBottom = crossBottom;
    this.crossCenter = crossCenter;
    this.crossRight = crossRight;
    this.debugMessageLayout = debugMessageLayout;
    this.debugText = debugText;
    this.directionText = directionText;
    this.distanceLayout = distanceLayout;
    this.distanceText = distanceText;
    this.includedNavigationInfoLayout = includedNavigationInfoLayout;
    this.latitudeText = latitudeText;
    this.layerFab = layerFab;
    this.layerTimeControlLayout = layerTimeControlLayout;
    this.locationLayout = locationLayout;
    this.longitudeText = longitudeText;
    this.mapView = mapView;
    this.moveCenterFab = moveCenterFab;
    this.mypointFab = mypointFab;
    this.navigationArea = navigationArea;
    this.navigationBanFab = navigationBanFab;
    this.navigationInfoLayout = navigationInfoLayout;
    this.networkStateText = networkStateText;
    this.noticeCloseButton = noticeCloseButton;
    this.noticeDateTextView = noticeDateTextView;
    this.noticeLayout = noticeLayout;
    this.noticeTextView = noticeTextView;
    this.noticeTitleLabel = noticeTitleLabel;
    this.planAddButton = planAddButton;
    this.planAssumedTimeTextView = planAssumedTimeTextView;
    this.planControlLayout = planControlLayout;
    this.planEndButton = planEndButton;
    this.planSaveButton = planSaveButton;
    this.planTotalDisstanceTextView = planTotalDisstanceTextView;
    this.pointInquiryBanFab = pointInquiryBanFab;
    this.recordingTextLabel = recordingTextLabel;
    this.rootLayout = rootLayout;
    this.rulerFab = rulerFab;
    this.sampleLayout = sampleLayout;
    this.sampleSeaSurfaceTempleratureImage = sampleSeaSurfaceTempleratureImage;
    this.sampleWaveHeightSpeedImage = sampleWaveHeightSpeedImage;
    this.sampleWindSpeedImage = sampleWindSpeedImage;
    this.scaleView = scaleView;
    this.sogText = sogText;
    this.zoomMessageTextView = zoomMessageTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Meets the ViewBinding contract by returning the RelativeLayout that bind received, the same
    // object also exposed as rootLayout.
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false. The LayoutInflater therefore has no parent from which to
    // build layout params, so the root's layout_* attributes are not applied until the caller adds
    // the view somewhere, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater is always told not to attach, so it returns the layout's own root rather than
    // the parent. Passing the parent still lets the inflater build layout params that suit that
    // parent.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    // Attaching is done by hand here. A true attachToParent therefore needs a non-null parent, or
    // addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has already been added. If a view is missing, the exception is
    // thrown while the new tree stays attached to the parent.
    return bind(root);
  }

  /**
   * Needs a root that is a RelativeLayout and holds a child for every required id. Lookups run in
   * field order, and the first that fails decides which id is reported.
   */
  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup jump past the return with id still set to that
    // lookup's id. The code after the block runs only on that failure path, because the success
    // path returns from inside the block.
    missingId: {
      id = R.id.aisText;
      // findChildViewById is generic, so its result takes the type of this variable. A view that
      // has the right id but a different class throws a ClassCastException at this assignment
      // instead of taking the missing-view path.
      TextView aisText = ViewBindings.findChildViewById(rootView, id);
      if (aisText == null) {
        break missingId;
      }

      id = R.id.circlesView;
      ConcentricCirclesView circlesView = ViewBindings.findChildViewById(rootView, id);
      // Example: if aisText is found but this lookup returns null, the break leaves id equal to
      // R.id.circlesView. cogText and the lookups after it never run, and the exception names
      // circlesView.
      if (circlesView == null) {
        break missingId;
      }

      id = R.id.cogText;
      TextView cogText = ViewBindings.findChildViewById(rootView, id);
      if (cogText == null) {
        break missingId;
      }

      // This id comes from the jp.dordetia.kaichouzutile2 R class rather than this package's R.
      // The layout must therefore use the id as that class declares it. The same holds for the
      // other lookups written this way.
      id = jp.dordetia.kaichouzutile2.R.id.corporateLoginStateText;
      TextView corporateLoginStateText = ViewBindings.findChildViewById(rootView, id);
      if (corporateLoginStateText == null) {
        break missingId;
      }

      id = R.id.crossBottom;
      ImageView crossBottom = ViewBindings.findChildViewById(rootView, id);
      if (crossBottom == null) {
        break missingId;
      }

      id = R.id.crossCenter;
      ImageView crossCenter = ViewBindings.findChildViewById(rootView, id);
      if (crossCenter == null) {
        break missingId;
      }

      id = R.id.crossRight;
      ImageView crossRight = ViewBindings.findChildViewById(rootView, id);
      if (crossRight == null) {
        break missingId;
      }

      id = R.id.debugMessageLayout;
      LinearLayout debugMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (debugMessageLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.debugText;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.directionText;
      TextView directionText = ViewBindings.findChildViewById(rootView, id);
      if (directionText == null) {
        break missingId;
      }

      id = R.id.distanceLayout;
      TableRow distanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (distanceLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = R.id.includedNavigationInfoLayout;
      View includedNavigationInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (includedNavigationInfoLayout == null) {
        break missingId;
      }
      // Only the included root's presence is checked here before it is wrapped; the nested binding
      // is then passed to the constructor in place of the raw view.
      NavigationInfoLayoutBinding binding_includedNavigationInfoLayout = NavigationInfoLayoutBinding.bind(includedNavigationInfoLayout);

      id = jp.dordetia.kaichouzutile2.R.id.latitudeText;
      TextView latitudeText = ViewBindings.findChildViewById(rootView, id);
      if (latitudeText == null) {
        break missingId;
      }

      id = R.id.layerFab;
      FloatingActionButton layerFab = ViewBindings.findChildViewById(rootView, id);
      if (layerFab == null) {
        break missingId;
      }

      id = R.id.layerTimeControlLayout;
      FrameLayout layerTimeControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (layerTimeControlLayout == null) {
        break missingId;
      }

      id = R.id.locationLayout;
      TableRow locationLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.longitudeText;
      TextView longitudeText = ViewBindings.findChildViewById(rootView, id);
      if (longitudeText == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.moveCenterFab;
      FloatingActionButton moveCenterFab = ViewBindings.findChildViewById(rootView, id);
      if (moveCenterFab == null) {
        break missingId;
      }

      id = R.id.mypointFab;
      FloatingActionButton mypointFab = ViewBindings.findChildViewById(rootView, id);
      if (mypointFab == null) {
        break missingId;
      }

      id = R.id.navigationArea;
      LinearLayout navigationArea = ViewBindings.findChildViewById(rootView, id);
      if (navigationArea == null) {
        break missingId;
      }

      id = R.id.navigationBanFab;
      FloatingActionButton navigationBanFab = ViewBindings.findChildViewById(rootView, id);
      if (navigationBanFab == null) {
        break missingId;
      }

      id = R.id.navigationInfoLayout;
      LinearLayout navigationInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (navigationInfoLayout == null) {
        break missingId;
      }

      id = jp.dordetia.kaichouzutile2.R.id.networkStateText;
      TextView networkStateText = ViewBindings.findChildViewById(rootView, id);
      if (networkStateText == null) {
        break missingId;
      }

      id = R.id.noticeCloseButton;
      FrameLayout noticeCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (noticeCloseButton == null) {
        break missingId;
      }

      id = R.id.noticeDateTextView;
      TextView noticeDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (noticeDateTextView == null) {
        break missingId;
      }

      id = R.id.noticeLayout;
      RelativeLayout noticeLayout = ViewBindings.findChildViewById(rootView, id);
      if (noticeLayout == null) {
        break missingId;
      }

      id = R.id.noticeTextView;
      TextView noticeTextView = ViewBindings.findChildViewById(rootView, id);
      if (noticeTextView == null) {
        break missingId;
      }

      id = R.id.noticeTitleLabel;
      TextView noticeTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitleLabel == null) {
        break missingId;
      }

      id = R.id.planAddButton;
      Button planAddButton = ViewBindings.findChildViewById(rootView, id);
      if (planAddButton == null) {
        break missingId;
      }

      id = R.id.planAssumedTimeTextView;
      TextView planAssumedTimeTextView = ViewBindings.findChildViewById(rootView, id);
      if (planAssumedTimeTextView == null) {
        break missingId;
      }

      id = R.id.planControlLayout;
      LinearLayout planControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (planControlLayout == null) {
        break missingId;
      }

      id = R.id.planEndButton;
      Button planEndButton = ViewBindings.findChildViewById(rootView, id);
      if (planEndButton == null) {
        break missingId;
      }

      id = R.id.planSaveButton;
      Button planSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (planSaveButton == null) {
        break missingId;
      }

      id = R.id.planTotalDisstanceTextView;
      TextView planTotalDisstanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (planTotalDisstanceTextView == null) {
        break missingId;
      }

      id = R.id.pointInquiryBanFab;
      FloatingActionButton pointInquiryBanFab = ViewBindings.findChildViewById(rootView, id);
      if (pointInquiryBanFab == null) {
        break missingId;
      }

      id = R.id.recordingTextLabel;
      TextView recordingTextLabel = ViewBindings.findChildViewById(rootView, id);
      if (recordingTextLabel == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with a ClassCastException. That happens
      // only after every earlier lookup has succeeded, so a missing earlier view is reported
      // first.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      id = R.id.rulerFab;
      FloatingActionButton rulerFab = ViewBindings.findChildViewById(rootView, id);
      if (rulerFab == null) {
        break missingId;
      }

      id = R.id.sampleLayout;
      FrameLayout sampleLayout = ViewBindings.findChildViewById(rootView, id);
      if (sampleLayout == null) {
        break missingId;
      }

      id = R.id.sampleSeaSurfaceTempleratureImage;
      ImageView sampleSeaSurfaceTempleratureImage = ViewBindings.findChildViewById(rootView, id);
      if (sampleSeaSurfaceTempleratureImage == null) {
        break missingId;
      }

      id = R.id.sampleWaveHeightSpeedImage;
      ImageView sampleWaveHeightSpeedImage = ViewBindings.findChildViewById(rootView, id);
      if (sampleWaveHeightSpeedImage == null) {
        break missingId;
      }

      id = R.id.sampleWindSpeedImage;
      ImageView sampleWindSpeedImage = ViewBindings.findChildViewById(rootView, id);
      if (sampleWindSpeedImage == null) {
        break missingId;
      }

      id = R.id.scaleView;
      MapScaleView scaleView = ViewBindings.findChildViewById(rootView, id);
      if (scaleView == null) {
        break missingId;
      }

      id = R.id.sogText;
      TextView sogText = ViewBindings.findChildViewById(rootView, id);
      if (sogText == null) {
        break missingId;
      }

      id = R.id.zoomMessageTextView;
      TextView zoomMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (zoomMessageTextView == null) {
        break missingId;
      }

      // The argument order must follow the constructor's parameter order exactly. rootView is cast
      // a second time here, and the result is the same object as rootLayout.
      return new ContentMainBinding((RelativeLayout) rootView, aisText, circlesView, cogText,
          corporateLoginStateText, crossBottom, crossCenter, crossRight, debugMessageLayout,
          debugText, directionText, distanceLayout, distanceText,
          binding_includedNavigationInfoLayout, latitudeText, layerFab, layerTimeControlLayout,
          locationLayout, longitudeText, mapView, moveCenterFab, mypointFab, navigationArea,
          navigationBanFab,
          navigationInfoLayout, networkStateText, noticeCloseButton, noticeDateTextView,
          noticeLayout, noticeTextView, noticeTitleLabel, planAddButton, planAssumedTimeTextView,
          planControlLayout, planEndButton, planSaveButton, planTotalDisstanceTextView,
          pointInquiryBanFab, recordingTextLabel, rootLayout, rulerFab, sampleLayout,
          sampleSeaSurfaceTempleratureImage, sampleWaveHeightSpeedImage, sampleWindSpeedImage,
          scaleView, sogText, zoomMessageTextView);
    }
    // getResourceName turns the failing id into a name of the form package:type/entry. If the id
    // cannot be resolved in these resources, getResourceName throws Resources.NotFoundException
    // instead of the message below being built.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a missing view as a NullPointerException whose message ends with the resolved
    // name. For example, a missing circlesView gives "Missing required view with ID: " followed by
    // that id's package:type/entry name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
