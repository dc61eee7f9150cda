/*
 * Draws a grid of filled circles, one for each entry of MyColor.colors(), and lets a touch pick
 * one. init reads the column count and stores each circle's center in _colorCenterMap. onMeasure
 * sizes the view from that map, onDraw paints the circles and puts a white tick on the selected
 * one, and dispatchTouchEvent hit-tests touches against the same centers. The selection is held in
 * _selectedColor; the setters and touches change it and call invalidate() to redraw, and only
 * touches notify the OnColorChangeListener.
 */
package jp.dordetia.nps.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import jp.dordetia.nps.R
import jp.dordetia.nps.map.MyColor

/** 色を選択するView */
class ColorPickerView : View {
        /**
         * Called only for selections made by touch; setSelectedColor and
         * setDefaultColorSelectedIfNull change the selection silently.
         */
        interface OnColorChangeListener {
            fun onChangeColor(color: MyColor)
        }

        companion object {
        }

        private var _listener: OnColorChangeListener? = null

        /**
         * Null until a color is set or touched; while it is null, onDraw draws no tick.
         */
        private var _selectedColor: MyColor? = null

        /** キー: 色; 値: 色丸の中心座標 */
        private val _colorCenterMap: MutableMap<MyColor, Point> = mutableMapOf()

        /** 不透明度 */
        private var _alpha = 255

        /** 行ごとの列数 */
        private var _colsOfRow = 4


        /**
         * Every constructor runs init, so the center map is filled before the first measure, draw
         * or touch.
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

        /**
         * getDimensionPixelSize converts the dimension to whole pixels, so all the layout math
         * below stays in Int.
         */
        private fun dimToPixel(dimResId: Int): Int {
            return context.resources.getDimensionPixelSize(dimResId)
        }

        private fun circleWidth(): Int {
            return dimToPixel(R.dimen.color_picker_oval_size)
        }

        private fun margin(): Int {
            return dimToPixel(R.dimen.color_picker_item_mergin)
        }

        /** 未色選択の場合はデフォルトの色を選択します */
        fun setDefaultColorSelectedIfNull() {
            // Only an unset selection is replaced with MyColor.BLUE; an existing choice is kept,
            // and the listener is not told either way.
            _selectedColor ?: run {
                _selectedColor = MyColor.BLUE

                invalidate()
            }
        }

        fun setSelectedColor(color: MyColor) {
            _selectedColor = color

            invalidate()
        }

        fun setAlpha(alpha: Int) {
            _alpha = alpha

            invalidate()
        }

        fun setOnColorChangeListener(listener: OnColorChangeListener?) {
            _listener = listener
        }

        /**
         * Must run before layout, because onMeasure counts rows from the map this fills.
         */
        private fun init(attrs: AttributeSet?, defStyle: Int) {
            val typeArray = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView, defStyle, 0)

            // Without the attribute the grid has 4 columns; the value is used as a divisor, so it
            // must be at least 1.
            _colsOfRow = typeArray.getInteger(
                R.styleable.ColorPickerView_colsOfRow, 4)

            // TypedArray instances are pooled and must be recycled once read.
            typeArray.recycle()

            val circleWidth = circleWidth()
            val circleRadius = circleWidth / 2
            val margin = margin()

            // Colors fill the grid row by row in list order. With 4 columns, a 40 px circle and an
            // 8 px margin, index 5 gives row 1, col 1 and a center of (1×48+20, 1×48+20) = (68,
            // 68).
            MyColor.colors().forEachIndexed { index, color ->
                val row = index / _colsOfRow
                val col = index % _colsOfRow
                val throughColWidth = circleWidth + margin

                _colorCenterMap[color] = Point(
                    (col * throughColWidth) + circleRadius,
                    (row * throughColWidth) + circleRadius)
            }
        }

        /**
         * The desired width is the circles plus the gaps between them plus horizontal padding,
         * with no trailing margin.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width =
                this.paddingLeft + this.paddingRight +
                (circleWidth() * _colsOfRow) +
                (margin() * (_colsOfRow - 1))

            // Rounds up so a partly filled last row still counts: 10 colors in 4 columns give 3
            // rows, so the height is 3 circles plus 2 margins plus padding.
            val rows = Math.ceil(_colorCenterMap.size.toDouble() / _colsOfRow).toInt()

            val height =
                this.paddingTop + this.paddingBottom +
                (circleWidth() * rows) +
                (margin() * (rows - 1))

            // resolveSize keeps the desired size unless the parent demands an exact size or caps
            // it lower.
            setMeasuredDimension(
                View.resolveSize(
                    width,
                    widthMeasureSpec),
                View.resolveSize(
                    height,
                    heightMeasureSpec))
        }

        /**
         * Iterates the list rather than the map so drawing follows list order; the !! lookup
         * relies on init having stored every color from that same list.
         */
        override fun onDraw(canvas: Canvas) {
            val circleWidth = circleWidth()
            val radius = circleWidth / 2

            MyColor.colors().forEach { color ->
                val point = _colorCenterMap.get(color)!!
                val left = point.x - radius
                val top = point.y - radius

                // The resource color's own alpha is replaced by _alpha, so setAlpha fades every
                // circle alike.
                val oval = ShapeDrawable(OvalShape()).apply {
                    setBounds(left, top, left + circleWidth, top + circleWidth)
                    paint.color = ColorUtils.setAlphaComponent(
                        context.getColor(color.resource!!),
                        _alpha)
                }

                oval.draw(canvas)

                // 選択済みの色の場合は白の選択済み印をつける
                if (_selectedColor?.let { it == color } == true) {
                    // The SRC_IN tint keeps the icon's shape but paints all its opaque pixels
                    // white.
                    val selectedIcon = this.resources.getDrawable(R.drawable.ic_tick, null).apply {
                        setTint(context.getColor(R.color.white))
                        setTintMode(PorterDuff.Mode.SRC_IN)
                    }

                    // 中心に配置するためのオフセット(縦、横)を指定
                    val offsetX = selectedIcon.intrinsicWidth / 2
                    // These offsets are half the icon's intrinsic size on each axis, so the icon's
                    // center lands on the circle's center.
                    val offsetY = selectedIcon.intrinsicHeight / 2

                    // left + radius is the circle's center x; for example, a 24 px tick on a
                    // circle with left 48 and radius 20 spans 56 to 80.
                    selectedIcon.setBounds(
                        left + radius - offsetX,
                        top + radius - offsetY,
                        left + radius - offsetX + selectedIcon.intrinsicWidth,
                        top + radius - offsetY + selectedIcon.intrinsicHeight)

                    selectedIcon.draw(canvas)
                }
            }
        }

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            // A null event is not handled and returns false.
            val touchedX = event?.x ?: return false
            val touchedY = event?.y ?: return false
            val radius = circleWidth() / 2

            // The first center within one radius of the touch wins; circles cannot overlap while
            // the margin is not negative.
            _colorCenterMap.forEach { entry ->
                val color = entry.key
                val point = entry.value
                // ある色を中心とする円の半径以下のクリック座標かどうかを判定する
                val distance = Math.hypot(
                    (touchedX - point.x).toDouble(),
                    (touchedY - point.y).toDouble()).toFloat()

                // Every touch event inside a circle, including moves and the release, reselects
                // and notifies again.
                if (distance <= radius) {
                    _selectedColor = color

                    invalidate()

                    _listener?.let { it.onChangeColor(color) }

                    // Only a hit is passed on to the normal View dispatch, and its result is
                    // returned.
                    return super.dispatchTouchEvent(event)
                }
            }

            // A touch outside every circle is reported as consumed without further dispatch.
            return true
        }
}
