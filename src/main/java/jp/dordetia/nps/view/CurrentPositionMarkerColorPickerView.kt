/*
 * Draws a grid of arrow icons, one for each entry of MyColor.colors(), outlines the selected color
 * with a rounded frame, and lets a touch pick one. init reads colsOfRow and stores each cell
 * center, measured from the padding corner, in _colorCenterMap. onMeasure, onDraw and
 * dispatchTouchEvent all read that map, and the latter two shift by the padding so drawing and hit
 * testing line up. _selectedColor is changed by the setters and by touches, each followed by
 * invalidate(); only touches notify the OnColorChangeListener, and getSelectedColor reads the
 * selection back.
 */
package jp.dordetia.nps.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import jp.dordetia.nps.R
import jp.dordetia.nps.map.MyColor

/** 現在地マーカーの色を選択するView */
class CurrentPositionMarkerColorPickerView : View {
        /**
         * Called only for selections made by touch, not by the setters.
         */
        interface OnColorChangeListener {
            fun onChangeColor(color: MyColor)
        }

        companion object {
        }

        private var _listener: OnColorChangeListener? = null

        /**
         * Null until set or touched; while it is null, no frame is drawn and getSelectedColor
         * returns null.
         */
        private var _selectedColor: MyColor? = null

        /** キー: 色; 値: 色丸の中心座標 */
        private val _colorCenterMap: MutableMap<MyColor, Point> = mutableMapOf()

        /** 不透明度 */
        private var _alpha = 255

        /** 行ごとの列数 */
        private var _colsOfRow = 4

        /**
         * The frame's stroke width in pixels, also used as the inset of both the frame and the
         * arrow from the cell edge.
         */
        private val _selectedRectStrokeWidth = 12.0f


        /**
         * Every constructor runs init, so the centers exist before measuring, drawing or touching.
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

        private fun circleWidth(): Int {
            return dimToPixel(R.dimen.color_picker_oval_size)
        }

        /**
         * The gaps use their own dimension, while the cell size shares ColorPickerView's circle
         * dimension.
         */
        private fun margin(): Int {
            return dimToPixel(R.dimen.current_position_marker_color_picker_item_mergin)
        }

        /** 未色選択の場合はデフォルトの色を選択します */
        fun setDefaultColorSelectedIfNull() {
            // Only a null selection is replaced with MyColor.BLUE, and the listener is not
            // notified.
            _selectedColor ?: run {
                _selectedColor = MyColor.BLUE

                invalidate()
            }
        }

        fun setSelectedColor(color: MyColor) {
            _selectedColor = color

            invalidate()
        }

        /**
         * Returns null if no color has been set or touched yet.
         */
        fun getSelectedColor(): MyColor? {
            return _selectedColor
        }

        fun setAlpha(alpha: Int) {
            _alpha = alpha

            invalidate()
        }

        fun setOnColorChangeListener(listener: OnColorChangeListener?) {
            _listener = listener
        }

        private fun init(attrs: AttributeSet?, defStyle: Int) {
            // Reads ColorPickerView's styleable, so both views take the same colsOfRow attribute;
            // it defaults to 4 and must be at least 1 because it is a divisor.
            val typeArray = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView, defStyle, 0)

            _colsOfRow = typeArray.getInteger(
                R.styleable.ColorPickerView_colsOfRow, 4)

            typeArray.recycle()

            val circleWidth = circleWidth()
            val circleRadius = circleWidth / 2
            val margin = margin()

            // Centers exclude padding. With 4 columns, 40 px cells and a 10 px margin, index 6 is
            // row 1, col 2, with center (2×50+20, 1×50+20) = (120, 70).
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
         * The desired size counts cells, the gaps between them and padding; resolveSize lets an
         * exact or smaller parent limit win.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width =
                this.paddingLeft + this.paddingRight +
                (circleWidth() * _colsOfRow) +
                (margin() * (_colsOfRow - 1))

            // Rounded up, so 9 colors in 4 columns take 3 rows.
            val rows = Math.ceil(_colorCenterMap.size.toDouble() / _colsOfRow).toInt()

            val height =
                this.paddingTop + this.paddingBottom +
                (circleWidth() * rows) +
                (margin() * (rows - 1))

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
         * stored every listed color.
         */
        override fun onDraw(canvas: Canvas) {
            val circleWidth = circleWidth()
            val radius = circleWidth / 2

            MyColor.colors().forEach { color ->
                val point = _colorCenterMap.get(color)!!
                // Padding is added here because the stored centers leave it out.
                val left = point.x - radius + paddingLeft
                val top = point.y - radius + paddingTop

                // 選択済みの色の場合は青色の角丸矩形の枠をつける
                if (_selectedColor?.let { it == color } == true) {
                    // The frame's RGB is fixed in code; only its alpha follows setAlpha.
                    val rectPaint = Paint().apply {
                        this.color = Color.argb(_alpha, 65, 105, 225)
                        this.style = Paint.Style.STROKE
                        this.strokeWidth = _selectedRectStrokeWidth
                    }

                    // The frame is inset by the stroke width on each side; with a 40 px cell and a
                    // 12 px stroke the rectangle is 16 px square, and the centered stroke spreads
                    // 6 px beyond it.
                    canvas.drawRoundRect(
                        RectF(
                            left + _selectedRectStrokeWidth,
                            top + _selectedRectStrokeWidth,
                            left + circleWidth - _selectedRectStrokeWidth,
                            top + circleWidth - _selectedRectStrokeWidth),
                        10.0f, 10.0f, rectPaint)
                }

                // 矢印アイコンを表示
                val arrow = ResourcesCompat.getDrawable(
                    resources,
                    color.arrowResource!!.first,
                    null)?.apply {
                        // The arrow uses the same inset as the frame, so it sits inside the frame;
                        // the Float inset is truncated to Int.
                        setBounds(
                            (left + _selectedRectStrokeWidth).toInt(),
                            (top + _selectedRectStrokeWidth).toInt(),
                            left + circleWidth - _selectedRectStrokeWidth.toInt(),
                            top + circleWidth - _selectedRectStrokeWidth.toInt())
                        // Drawable alpha fades the arrow in step with the frame.
                        this.alpha = _alpha
                    }

                // If the drawable lookup returns null, that cell is skipped.
                arrow?.draw(canvas)
                }
        }

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            // Padding is subtracted so the touch is compared in the same coordinates as the stored
            // centers.
            val touchedX = (event?.x ?: return false) - paddingLeft
            val touchedY = (event?.y ?: return false) - paddingTop
            val radius = circleWidth() / 2

            // The first center within one cell radius of the touch wins.
            _colorCenterMap.forEach { entry ->
                val color = entry.key
                val point = entry.value
                // ある色を中心とする円の半径以下のクリック座標かどうかを判定する
                val distance = Math.hypot(
                    (touchedX - point.x).toDouble(),
                    (touchedY - point.y).toDouble()).toFloat()

                // Every touch event inside a cell, including moves and the release, reselects and
                // notifies again.
                if (distance <= radius) {
                    _selectedColor = color

                    invalidate()

                    _listener?.let { it.onChangeColor(color) }

                    // Only a hit is handed to the normal View dispatch, and its result is
                    // returned.
                    return super.dispatchTouchEvent(event)
                }
            }

            // A touch outside every cell is reported as consumed.
            return true
        }
}
