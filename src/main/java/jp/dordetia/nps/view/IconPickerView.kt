/*
 * Draws a grid of the MySpotIcon.icons() entries and lets a touch pick one. The picked icon is
 * tinted with the current color and the others with a fixed not-selected color. init reads
 * colsOfRow and stores each cell center in _iconCenterMap, which onMeasure, onDraw and
 * dispatchTouchEvent all read. Icons are scaled to fit a square cell while keeping their aspect
 * ratio. The selection, color, unknown color and alpha are set from outside, each followed by
 * invalidate(); touches and setDefaultIconSelected notify the OnIconChangeListener, but
 * setSelectedIcon does not.
 */
package jp.dordetia.nps.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import jp.dordetia.nps.R
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon

/** アイコンを選択するView */
class IconPickerView : View {
        /**
         * Called on touch selections and by setDefaultIconSelected.
         */
        interface OnIconChangeListener {
            fun onChangeIcon(icon: MySpotIcon)
        }

        companion object {
        }

        private var _listener: OnIconChangeListener? = null

        /** 未設定色 */
        private var _unknownColor: Int? = null

        /** キー: アイコン; 値: アイコン中心座標 */
        private val _iconCenterMap: MutableMap<MySpotIcon, Point> = mutableMapOf()

        /**
         * Starts as FLAG, so onDraw always has an icon to highlight.
         */
        private var _selectedIcon = MySpotIcon.FLAG

        /**
         * The tint for the selected icon; MyColor.UNKNOWN makes onDraw use _unknownColor instead.
         */
        private var _color = MyColor.BLUE

        /** 不透明度 */
        private var _alpha = 255

        /** 行ごとの列数 */
        private var _cols_of_row = 4


        /**
         * Every constructor runs init, so the center map exists before measuring, drawing or
         * touching.
         */
        constructor(context: Context) : super(context) {
            init(null, 0)
        }

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            init(attrs, 0)
        }

        constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
            init(attrs, defStyle)
        }

        private fun dimToPixel(dimResId: Int): Int {
            return context.resources.getDimensionPixelSize(dimResId)
        }

        private fun iconWidth(): Int {
            return dimToPixel(R.dimen.icon_picker_item_size)
        }

        private fun margin(): Int {
            return dimToPixel(R.dimen.icon_picker_item_mergin)
        }

        /** デフォルトのアイコンを選択します */
        fun setDefaultIconSelected() {
            // Resets to FLAG even when another icon is selected, and reports this to the listener
            // before redrawing.
            val defaultIcon = MySpotIcon.FLAG

            _selectedIcon = defaultIcon

            _listener?.let { it.onChangeIcon(defaultIcon) }

            invalidate()
        }

        /**
         * Changes the selection without notifying the listener.
         */
        fun setSelectedIcon(icon: MySpotIcon) {
            _selectedIcon = icon

            invalidate()
        }

        fun setColor(color: MyColor) {
            _color = color

            invalidate()
        }

        /**
         * A raw color int used only while the color is MyColor.UNKNOWN; it is drawn as given,
         * without _alpha applied.
         */
        fun setUnknownColor(unknownColor: Int?) {
            _unknownColor = unknownColor

            invalidate()
        }

        fun setAlpha(alpha: Int) {
            _alpha = alpha

            invalidate()
        }

        fun setOnIconChangeListener(listener: OnIconChangeListener?) {
            _listener = listener
        }

        private fun init(attrs: AttributeSet?, defStyle: Int) {
            val typeArray = context.obtainStyledAttributes(attrs, R.styleable.IconPickerView, defStyle, 0)

            // Defaults to 4 columns; the value is a divisor, so it must be at least 1.
            _cols_of_row = typeArray.getInteger(
                R.styleable.IconPickerView_colsOfRow, 4)

            typeArray.recycle()

            val iconWidth = iconWidth()
            val iconRadius = iconWidth / 2
            val margin = margin()

            // Icons fill the grid row by row. With 4 columns, a 48 px item and an 8 px margin,
            // index 4 is row 1, col 0, with center (24, 56+24) = (24, 80).
            MySpotIcon.icons().forEachIndexed { index, icon ->
                val row = index / _cols_of_row
                val col = index % _cols_of_row
                val throughColWidth = iconWidth + margin

                _iconCenterMap[icon] = Point(
                    (col * throughColWidth) + iconRadius,
                    (row * throughColWidth) + iconRadius)
            }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width =
                this.paddingLeft + this.paddingRight +
                    (iconWidth() * _cols_of_row) +
                    (margin() * (_cols_of_row - 1))

            // Rounded up, so 6 icons in 4 columns take 2 rows.
            val rows = Math.ceil(_iconCenterMap.size.toDouble() / _cols_of_row.toDouble()).toInt()

            val height =
                this.paddingTop + this.paddingBottom +
                    (iconWidth() * rows) +
                    (margin() * (rows - 1))

            // resolveSize keeps the desired size unless the parent fixes or caps it lower.
            setMeasuredDimension(
                View.resolveSize(
                    width,
                    widthMeasureSpec),
                View.resolveSize(
                    height,
                    heightMeasureSpec))
        }

        /**
         * Iterates the list so drawing follows list order; the !! lookup relies on init having
         * stored every listed icon.
         */
        override fun onDraw(canvas: Canvas) {
            val radius = iconWidth() / 2
            // Resolved once per draw and used for every icon except the selected one.
            val notSelectedColor = context.getColor(R.color.color_picker_not_selected)

            MySpotIcon.icons().forEach { icon ->
                val point = _iconCenterMap.get(icon)!!

                val iconView = this.resources.getDrawable(icon.getResource(), null).apply {

                    // Compares with ===, so the selection must be the same object as the listed
                    // icon.
                    if (icon === _selectedIcon) {
                        // For UNKNOWN the tint is _unknownColor, or 0 when none is set, and _alpha
                        // is ignored.
                        val color =if (_color === MyColor.UNKNOWN) {
                                _unknownColor ?: 0
                            } else {
                                // Otherwise the tint is the color resource with its alpha replaced
                                // by _alpha.
                                ColorUtils.setAlphaComponent(context.getColor(_color.resource!!), _alpha)
                            }

                        setTint(color)
                    } else {
                        setTint(notSelectedColor)
                    }

                    // SRC_IN recolors every opaque pixel while keeping the icon's shape.
                    setTintMode(PorterDuff.Mode.SRC_IN)
                }

                // left and top start at the square cell's corner and are moved below on the
                // shorter axis.
                var left = point.x - radius
                var top = point.y - radius

                // アイコンのwidthとheightを考慮して幅と高さを決める
                var width: Int
                var height: Int

                // width and height hold half-sizes. For a wider icon the half-width is the full
                // radius and the half-height shrinks: with radius 24 and a 32×16 icon (ratio 2),
                // height is 12, top is y−12, and the bounds are 48×24.
                if ((iconView.intrinsicWidth / iconView.intrinsicHeight.toFloat()) > 1.0f) {
                    height = (radius / (iconView.intrinsicWidth / iconView.intrinsicHeight.toFloat())).toInt()
                    top = point.y - height
                    width = radius
                } else if ((iconView.intrinsicWidth / iconView.intrinsicHeight.toFloat()) < 1.0f) {
                    // For a taller icon the half-width shrinks by the ratio: with radius 24 and a
                    // 16×32 icon, width is 12, left is x−12, and the bounds are 24×48.
                    width = (radius * (iconView.intrinsicWidth / iconView.intrinsicHeight.toFloat())).toInt()
                    left = point.x - width
                    height = radius
                } else {
                    // A square icon fills the whole cell.
                    height = radius
                    width = radius
                }

                // Doubling the half-sizes keeps the bounds centered on the cell center.
                iconView.setBounds(
                    left,
                    top,
                    left + width * 2,
                    top + height * 2)

                iconView.draw(canvas)
                }
        }

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            // A null event is not handled and returns false.
            val touchedX = event?.x ?: return false
            val touchedY = event?.y ?: return false
            val radius = iconWidth() / 2

            // The hit area is a circle of the cell radius, even when the drawn icon is narrower;
            // the first match wins.
            _iconCenterMap.forEach { entry ->
                val icon = entry.key
                val point = entry.value
                // あるアイコンを中心とする円の半径以下のクリック座標かどうかを判定する
                val distance = Math.hypot(
                    (touchedX - point.x).toDouble(),
                    (touchedY - point.y).toDouble()).toFloat()

                // Every touch event inside the circle, including moves and the release, reselects
                // and notifies again.
                if (distance <= radius) {
                    _selectedIcon = icon

                    invalidate()

                    _listener?.let { it.onChangeIcon(icon) }

                    // Only a hit is handed to the normal View dispatch, and its result is
                    // returned.
                    return super.dispatchTouchEvent(event)
                }
            }

            // A touch outside every icon's circle is reported as consumed.
            return true
        }
}
