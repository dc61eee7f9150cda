package jp.dordetia.nps

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import jp.dordetia.nps.extentions.hideKeyboard
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.fragment.SpotSearchFragment
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.Util

class MainActivity : BaseActivity(), LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener, MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener, ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener,
    BackupDialogFragment.BackupFragmentListener, LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {
    private lateinit var _spotSearchFragment: SpotSearchFragment  //検索ウィンドウ
    lateinit private var searchLayout: ViewGroup  // 地点検索ウィンドウ


    private fun updatePointSearchLayoutForScreenOrientation(mainWidth: Int, mainHeight: Int) {
        val lp = (searchLayout.layoutParams as CoordinatorLayout.LayoutParams)
        var h: Int
        if (Util.screenOrientationIsPortrait(this)) {
            // Portraitモードになった→PortraitModeの大きさで表示
            lp.width = mainWidth
            lp.height = resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait)
            searchLayout.layoutParams = lp
            searchLayout.requestLayout()

            searchLayout.translationX = 0f
            // The offsets here must match those set by togglePointSearchLayout, so that a rotation
            // keeps the panel hidden, open or maximized. The status is never 3, so no branch for
            // it is needed.
            when (_pointSearchLayoutStatus) {
                0 -> {
                    searchLayout.translationY = resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait).toFloat()
                }
                1 -> {
                    searchLayout.translationY = 0f
                }
                2 -> {
                    searchLayout.translationY = 0f
                    // 最大化サイズに
                    h = (searchLayout.parent as View).measuredHeight
                    // フルサイズにする
                    val lp = searchLayout.layoutParams
                    lp.height = h
                }
            }
        } else {
            lp.width = resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape)
            lp.height = mainHeight
            searchLayout.layoutParams = lp
            searchLayout.requestLayout()

            searchLayout.translationY = 0f
            when (_pointSearchLayoutStatus) {
                0 -> {
                    searchLayout.translationX = -resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape).toFloat()
                }
                1 -> {
                    searchLayout.translationX = 0f
                }
                2 -> {
                    searchLayout.translationX = 0f
                    // 最大化サイズに
                    h = (searchLayout.parent as View).measuredWidth
                    // フルサイズにする
                    val lp = searchLayout.layoutParams
                    lp.width = h
                }
            }
        }
        // Keeps the expand image in step with the status after re-laying out for the new
        // orientation.
        _spotSearchFragment.setExpandImage(_pointSearchLayoutStatus == 2)
    }

    private val POINT_SEARCH_LAYOUT_STATUS_HIDDEN = 0
    private val POINT_SEARCH_LAYOUT_STATUS_OPEN = 1
    private val POINT_SEARCH_LAYOUT_STATUS_MAX = 2
    private val POINT_SEARCH_LAYOUT_STATUS_UNKNOWN = 3
    private var _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_HIDDEN

    /**
     * SearchLayoutの開閉をする
     */
    private fun togglePointSearchLayout(force: Int = if (_pointSearchLayoutStatus == POINT_SEARCH_LAYOUT_STATUS_HIDDEN) POINT_SEARCH_LAYOUT_STATUS_OPEN else POINT_SEARCH_LAYOUT_STATUS_HIDDEN) {
        // 検索ビューの有効・無効を制御
        _spotSearchFragment.setEnable(force != POINT_SEARCH_LAYOUT_STATUS_HIDDEN)

        var animatorX: ObjectAnimator?
        var animatorY: ObjectAnimator?
        when (force) {
            POINT_SEARCH_LAYOUT_STATUS_HIDDEN -> {
                _spotSearchFragment.updateEditTextEnable(false)
                hideKeyboard()
                if (Util.screenOrientationIsPortrait(this)) {
                    // Portrait
                    //変化前
                    val positionYs = intArrayOf(searchLayout.height, resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait)) //変化後(固定値)
                    //アニメーション処理
                    animatorY = ObjectAnimator.ofFloat(searchLayout, "translationY", resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait).toFloat())
                    animatorY.duration = 200
                    animatorY.start()
                    val animatorH = ValueAnimator.ofInt(* positionYs)
                    animatorH.duration = 200
                    // Changes to layoutParams take effect only after requestLayout, so it runs on
                    // every animation frame.
                    animatorH.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.height = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorH.start()
                } else {
                    // Landscape
                    //変化前
                    val positionXs = intArrayOf(searchLayout.width, resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape)) //変化後(固定値)
                    //アニメーション処理
                    animatorX = ObjectAnimator.ofFloat(
                        searchLayout,
                        "translationX",
                        -resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape).toFloat()
                    )
                    animatorX.duration = 200
                    animatorX.start()
                    val animatorW = ValueAnimator.ofInt(* positionXs)
                    animatorW.duration = 200
                    animatorW.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.width = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorW.start()
                }
                _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_HIDDEN
            }
            POINT_SEARCH_LAYOUT_STATUS_OPEN -> {
                if (Util.screenOrientationIsPortrait(this)) {
                    _spotSearchFragment.updateEditTextEnable(false)
                    hideKeyboard()
                    //アニメーション処理
                    animatorY = ObjectAnimator.ofFloat(searchLayout, "translationY", 0f)
                    animatorY.duration = 200
                    animatorY.start()
                } else {
                    _spotSearchFragment.updateEditTextEnable(false)
                    hideKeyboard()
                    //アニメーション処理
                    animatorX = ObjectAnimator.ofFloat(searchLayout, "translationX", 0f)
                    animatorX.duration = 200
                    animatorX.start()
                }
                _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_OPEN
            }
            POINT_SEARCH_LAYOUT_STATUS_MAX -> {
                val newStatus: Int
                if (Util.screenOrientationIsPortrait(this)) {
                    //変化後
                    var toHeight = (searchLayout.parent as View).measuredHeight
                    //変化前
                    val fromHeight = searchLayout.height
                    // The MAX request toggles. If the panel already equals the parent's measured
                    // height it shrinks back to the fixed dimension and the status drops to OPEN;
                    // otherwise it grows to the parent height and the text field is enabled.
                    if (toHeight == searchLayout.height) {
                        // 最大化済みなら通常サイズに戻す
                        toHeight = resources.getDimensionPixelSize(R.dimen.search_layout_height_for_portrait)
                        _spotSearchFragment.updateEditTextEnable(false)
                        hideKeyboard()
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_OPEN
                    } else {
                        _spotSearchFragment.updateEditTextEnable(true)
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                    }
                    //アニメーション処理
                    val animatorH = ValueAnimator.ofInt(fromHeight, toHeight)
                    animatorH.duration = 200
                    animatorH.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.height = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorH.start()
                } else {
                    //変化後
                    var toWidth = (searchLayout.parent as View).measuredWidth
                    //変化前
                    val fromWidth = searchLayout.width
                    // Same toggle as in portrait, but measured on width against the parent's
                    // measured width.
                    if (toWidth == searchLayout.width) {
                        // 最大化済みなら通常サイズに戻す
                        toWidth = resources.getDimensionPixelSize(R.dimen.search_layout_width_for_landscape)
                        _spotSearchFragment.updateEditTextEnable(false)
                        hideKeyboard()
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_OPEN
                    } else {
                        _spotSearchFragment.updateEditTextEnable(true)
                        newStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                    }
                    //アニメーション処理
                    val animatorW = ValueAnimator.ofInt(fromWidth, toWidth)
                    animatorW.duration = 200
                    animatorW.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.width = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorW.start()
                }
                _pointSearchLayoutStatus = newStatus
            }
            // Whatever the current size, this branch always ends in MAX, growing the panel to the
            // parent's measured height (portrait) or width (landscape).
            POINT_SEARCH_LAYOUT_STATUS_UNKNOWN -> {
                if (Util.screenOrientationIsPortrait(this)) {
                    //変化後
                    val toHeight = (searchLayout.parent as View).measuredHeight
                    //変化前
                    val fromHeight = searchLayout.height
                    _spotSearchFragment.updateEditTextEnable(true)
                    // Already at full size: the status becomes MAX with no animation, and this
                    // early return also skips the setExpandImage call at the end of the method.
                    if (toHeight == searchLayout.height) {
                        _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                        return
                    }
                    //アニメーション処理
                    val animatorH = ValueAnimator.ofInt(fromHeight, toHeight)
                    animatorH.duration = 200
                    animatorH.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.height = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorH.start()
                } else {
                    //変化後
                    val toWidth = (searchLayout.parent as View).measuredWidth
                    //変化前
                    val fromWidth = searchLayout.width
                    _spotSearchFragment.updateEditTextEnable(true)
                    if (toWidth == searchLayout.width) {
                        _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
                        return
                    }
                    //アニメーション処理
                    val animatorW = ValueAnimator.ofInt(fromWidth, toWidth)
                    animatorW.duration = 200
                    animatorW.addUpdateListener { valueAnimator: ValueAnimator ->
                        searchLayout.layoutParams.width = (valueAnimator.animatedValue as Int)
                        searchLayout.requestLayout()
                    }
                    animatorW.start()
                }
                _pointSearchLayoutStatus = POINT_SEARCH_LAYOUT_STATUS_MAX
            }
        }
        // The expand image shows the maximized state exactly when the stored status is MAX.
        _spotSearchFragment.setExpandImage(_pointSearchLayoutStatus == POINT_SEARCH_LAYOUT_STATUS_MAX)
    }

}
