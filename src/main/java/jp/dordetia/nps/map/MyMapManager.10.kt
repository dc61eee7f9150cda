package jp.dordetia.nps.map

import android.graphics.RectF
import android.location.LocationListener
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.text.SimpleDateFormat
import jp.dordetia.nps.R
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.viewmodel.MyMapViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyMapManager: PermissionsListener
    , LocationEngineCallback<LocationEngineResult>
    , MapboxMap.OnMapClickListener
    , MapboxMap.OnMapLongClickListener
    , LocationListener {

    companion object {
        private val LAYER_EDIT_PLAN_INFO = MyLayer("edit-plan-info")
        private val LAYER_EDIT_PLAN_POINT_DEL = MyLayer("edit-plan-point-del")
        private val LAYER_EDIT_PLAN_LINE = MyLayer("edit-plan-line")

        // プランモード設定 (スタイル取得後の処理)
        private fun applyPlanMode(_this: MyMapManager, plan: Plan?, style: Style) {
            val symbolPointManageLayer     = style.getLayer(LAYER_EDIT_PLAN_INFO.layerId)
            val symbolPointDeleteManageLayer = style.getLayer(LAYER_EDIT_PLAN_POINT_DEL.layerId)
            val linePolygonStyle       = style.getLayer(LAYER_EDIT_PLAN_LINE.layerId)

            // プランポイント用シンボル削除
            _this.get_symbolManager().delete(_this._planEditMarkerSymbol)
            _this._planEditMarkerSymbol.clear()

            if (_this._planMode) {
                // Visible layer
                symbolPointManageLayer?.setProperties(visibility(Property.VISIBLE))
                symbolPointDeleteManageLayer?.setProperties(visibility(Property.VISIBLE))
                linePolygonStyle?.setProperties(visibility(Property.VISIBLE))

                // プランポイント用シンボル追加
                if (plan != null) {
                    for (l in plan.points) {
                        _this._planEditMarkerSymbol.add(
                            _this.get_symbolManager().create(SymbolOptions()
                                .withIconImage("pin-red")
                                .withLatLng(l)
                                .withIconOffset(arrayOf(0.0f, -11.0f))
                                .withDraggable(true)
                            )
                        )
                    }
                }
            } else {
                // Remove preview images
                _this.getMapboxMap().getStyle { s ->
                    for (id in _this._planImageIds) {
                        s.removeImage(id)
                    }
                }

                // None layer
                symbolPointManageLayer?.setProperties(visibility(Property.NONE))
                symbolPointDeleteManageLayer?.setProperties(visibility(Property.NONE))
                linePolygonStyle?.setProperties(visibility(Property.NONE))
            }

            // Runs in both modes, so the line and info sources always match the current marker
            // list.
            _this.setPlanEditLineSource()
            _this.updatePlanInfo(style)
        }
    }

    private lateinit var activity: AppCompatActivity
    private lateinit var mapboxMap: MapboxMap
    private lateinit var listener: MyMapManagerListener
    private lateinit var viewModel: MyMapViewModel

    // プランモード
    private var _planMode = false
    // プラン編集中
    private var _planEditted = false
    // プランポイント用シンボル
    internal var _planEditMarkerSymbol: MutableList<Symbol> = mutableListOf()
    // 編集対象のプラン (null = 新規作成など)
    private var _editTargetPlan: Plan? = null

    // プランポイント情報表示プレビュー画像のID
    private var _planImageIds: MutableList<String> = mutableListOf()

    // プラン編集保存
    fun planCanSave(): Boolean {
        // At least two points are required, so the saved plan has at least one segment. It also
        // needs unsaved changes and plan mode.
        return _planMode && _planEditted && 1 < _planEditMarkerSymbol.size
    }
    // プラン編集中か
    fun planEditMode(): Boolean {
        return _editTargetPlan != null
    }
    // 変更があるか
    fun planEditted(): Boolean {
        return _planEditted
    }
    // プランの保存
    // name が空の場合は日付から名前を生成
    fun savePlan(name: String? = null, savedListener: () -> Unit = {}) {
        if (!_planMode) {
            return
        }
        if (!planCanSave()) {
            return
        }
        // The point list is copied on the calling thread, before the coroutine starts.
        val plan = Plan(points = _planEditMarkerSymbol.map { s -> s.latLng })
        GlobalScope.launch {
            if (_editTargetPlan == null) {
                // 新規作成
                if (name.isNullOrEmpty()) {
                    // 名前なし: 日付から名前を生成
                    plan.name = SimpleDateFormat(activity.getString(R.string.default_plan_title_format)).format(plan.createdAt)
                } else {
                    plan.name = name
                }
                MyDatabase.db.planDao().insert(plan)
            } else {
                // 編集上書き: IDを維持したまま更新
                _editTargetPlan!!.points = _planEditMarkerSymbol.map { s -> s.latLng }
                MyDatabase.db.planDao().update(_editTargetPlan!!)
            }

            // The list is reloaded after the write so observers see the saved plan.
            viewModel.loadPlans()

            // UI スレッドに戻ってコールバック処理
            withContext(Dispatchers.Main) {
                savedListener()
            }
        }
    }
    // プラン編集ライン
    internal fun setPlanEditLineSource() {
        mapboxMap.getStyle { style ->
            val features = mutableListOf<Feature>()
            // One segment per consecutive pair of points, tagged with the index of its start
            // point. For example, 3 points give 2 segments with point_index 0 (0→1) and 1 (1→2).
            // An empty or single-point list yields an empty collection.
            for (i in 1 until _planEditMarkerSymbol.size) {
                val fromP = _planEditMarkerSymbol[i - 1].latLng
                val toP   = _planEditMarkerSymbol[i].latLng
                val feature = Feature.fromGeometry(
                    LineString.fromLngLats(
                        listOf(
                            Point.fromLngLat(fromP.longitude, fromP.latitude),
                            Point.fromLngLat(toP.longitude, toP.latitude)
                        )
                    )
                ).also {
                    it.addNumberProperty("point_index", i - 1)
                }
                features.add(feature)
            }
            val featureCollection = FeatureCollection.fromFeatures(features)
            val sourceLay = LAYER_EDIT_PLAN_LINE
            val source = style.getSourceAs<GeoJsonSource>(sourceLay.sourceId)
            // The source is created on first use and replaced afterwards, never added twice.
            if (source == null) {
                style.addSource(
                    GeoJsonSource(sourceLay.sourceId, featureCollection)
                )
            } else {
                source.setGeoJson(featureCollection)
            }
        }
    }

    // カメラ中心位置にポイントを追加
    fun addPlanEditPointCameraPosition() {
        // 画面中央付近に描画された線を検索
        val point = mapboxMap.projection.toScreenLocation(mapboxMap.cameraPosition.target);
        // 60×60 px box centred on the camera target in screen pixels, so the line need not sit
        // exactly under the centre.
        val rectF = RectF(
            point.x - 30, point.y - 30, point.x + 30, point.y + 30
        )
        val touchedFeatures: List<Feature> = mapboxMap.queryRenderedFeatures(rectF, LAYER_EDIT_PLAN_LINE.layerId)
        // A segment near the screen centre turns the add into an insert on that segment. When
        // segments overlap, only the first hit is used.
        val pointIndex = if (touchedFeatures.size > 0) {
            // 線にタッチしている場合選択中のセグメントに紐づく値を返す
            touchedFeatures[0].getNumberProperty("point_index").toInt()
        } else {
            // 末尾に追加
            null
        }
        addPlanEditPoint(mapboxMap.cameraPosition.target, pointIndex)
    }

    // ポイントを追加
    // 引数に index を取った場合 index番目のポイントの次に挿入 (ポイント間をタップで直接追加など)
    private fun addPlanEditPoint(latLng: LatLng, index: Int? = null) {
        // Any added point counts as an edit, even before saving.
        _planEditted = true
        // 追加
        val symbol = get_symbolManager().create(SymbolOptions()
            .withIconImage("pin-red")
            .withLatLng(latLng)
            .withIconOffset(arrayOf(0.0f, -11.0f))
            .withDraggable(true)
        )
        if (index == null) {
            _planEditMarkerSymbol.add(symbol)
        } else {
            // index is a segment's start point, so the new point lands between that segment's two
            // ends. For example, index 1 inserts at position 2, between points 1 and 2.
            _planEditMarkerSymbol.add(index + 1, symbol)
        }
        // ライン用データ更新
        setPlanEditLineSource()
        // ポイント情報用データの更新
        mapboxMap.getStyle { style ->
            updatePlanInfo(style)
        }
    }

    // ポイントを削除
    fun deletePlanEditPoint(index: Int) {
        // An index at or past the end leaves everything unchanged.
        if (_planEditMarkerSymbol.size < index + 1) {
            return
        }
        _planEditted = true
        // 削除
        val symbol = _planEditMarkerSymbol[index]
        // The map symbol is deleted before the list entry, and both are removed together so they
        // stay aligned by index.
        get_symbolManager().delete(symbol)
        // メモリ上から削除
        _planEditMarkerSymbol.removeAt(index)
        // ライン用データ更新
        setPlanEditLineSource()
        // ポイント情報用データの更新
        mapboxMap.getStyle { style ->
            updatePlanInfo(style)
        }
    }

    // プラン管理ポイント情報更新
    private fun updatePlanInfo(style: Style, latLngList: List<LatLng>? = null) {
        val lls = latLngList ?: _planEditMarkerSymbol.map { s -> s.latLng }
        val icons = SymbolGenerator.generateBubbleSymbolImage(activity, "plan-bubble-%d", lls)
        style.addImages(icons)

        // Replaced on every update, so leaving plan mode removes the images from the latest
        // update.
        _planImageIds.clear()
        _planImageIds.addAll(icons.keys.toList())

        val features = arrayListOf<Feature>()
        lls.forEachIndexed { i, l ->
            features.add(
                Feature.fromGeometry(
                    Point.fromLngLat(l.longitude, l.latitude)
                ).also {
                    // Pairs the i-th key of icons with the i-th point, so icons must hold one
                    // entry per point, in point order.
                    it.addStringProperty("image", icons.keys.toList()[i])
                    it.addNumberProperty("point_index", i)
                }
            )
        }
        val featureCollection = FeatureCollection.fromFeatures(features)
        val sourceLay = LAYER_EDIT_PLAN_INFO
        val source = style.getSourceAs<GeoJsonSource>(sourceLay.sourceId)
        if (source == null) {
            style.addSource(
                GeoJsonSource(sourceLay.sourceId, featureCollection)
            )
        } else {
            source.setGeoJson(featureCollection)
        }
        listener.onUpdatePlanPoint(planDistance(), _planEditted, planCanSave())
    }

    // ポイントの位置が変わった時の吹き出し情報更新
    internal fun updatePlanInfoBubbleLayout(style: Style, symbolIndex: Int) {
        // Nothing to refresh until updatePlanInfo has created the source.
        val source = style.getSourceAs<GeoJsonSource>(LAYER_EDIT_PLAN_INFO.sourceId) ?: return
        // 前後のデータを参照し吹き出しを更新
        val currentLL = _planEditMarkerSymbol[symbolIndex].latLng
        val resultMap = SymbolGenerator.generateBubbleSymbolImageFrontAndBehind(activity,
            "plan-bubble-%d",
            symbolIndex,
            currentLL,
            if (symbolIndex == 0) null else _planEditMarkerSymbol[symbolIndex - 1].latLng,
            if (symbolIndex + 1 <= _planEditMarkerSymbol.size - 1) _planEditMarkerSymbol[symbolIndex + 1].latLng else null
        )
        // The style is only touched when the generator produced new images.
        if (0 != resultMap.size) {
            style.addImages(resultMap)
        }

        // ソースの更新
        val features = arrayListOf<Feature>()
        _planEditMarkerSymbol.forEachIndexed { i, l ->
            features.add(
                Feature.fromGeometry(
                    Point.fromLngLat(l.latLng.longitude, l.latLng.latitude)
                ).also {
                    // 各ポイントに吹き出し画像を設定
                    it.addStringProperty("image", String.format("plan-bubble-%d", i))
                    it.addNumberProperty("point_index", i)
                }
            )
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))

        listener.onUpdatePlanPoint(planDistance(), _planEditted, planCanSave())
    }

    // プランの距離を取得
    fun planDistance(): Float {
        return MapLocation.totalDistance(_planEditMarkerSymbol.map { s -> s.latLng })
    }
}
