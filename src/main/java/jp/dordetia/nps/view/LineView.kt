/*
 * A custom view that draws one horizontal sample line whose colour, alpha, width and dash pattern
 * come from its public properties. Each property setter stores the new value and calls
 * invalidate(), so onDraw builds a fresh Paint from the current values on every pass. onMeasure
 * keeps exact sizes from the parent and otherwise limits the view to 100 by 10 pixels.
 */
package jp.dordetia.nps.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor

class LineView : View {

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
     * Read only when color is MyColor.UNKNOWN, and if it is still null the line is drawn with
     * colour value 0.
     */
    var unknownColor : Int? = null
        set(value) {
            field = value
            invalidate()
        }

    var lineType : LineType = LineType.TWO_POINT_DASSHED
        set(value) {
            field = value
            invalidate()
        }

    var color : MyColor = MyColor.RED
        set(value) {
            field = value
            invalidate()
        }

    var colorAlpha : Int = 255
        set(value) {
            field = value
            invalidate()
        }

    var lineWidth : Float = 1F
        set(value) {
            field = value
            invalidate()
        }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Software rendering so the dash path effect is drawn
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * An EXACTLY spec keeps its size. AT_MOST is capped, so AT_MOST 300 wide gives 100. An
     * UNSPECIFIED spec falls back to 100 wide and 10 high.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = 100
        val maxHeight = 10

        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)

        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        when (widthMode) {
            MeasureSpec.AT_MOST -> { widthSize = widthSize.coerceAtMost(maxWidth) }
            MeasureSpec.EXACTLY -> {
            }
            else -> widthSize = maxWidth
        }

        when (heightMode) {
            MeasureSpec.AT_MOST -> { heightSize = heightSize.coerceAtMost(maxHeight) }
            MeasureSpec.EXACTLY -> {
            }
            else -> heightSize = maxHeight
        }

        setMeasuredDimension(widthSize, heightSize)

    }

    override fun onDraw(canvas: Canvas) {
        val paint = Paint()
        paint.strokeCap = Paint.Cap.ROUND
        // The stroke is 2.5 times lineWidth, so a lineWidth of 2 gives a 5 pixel stroke.
        paint.strokeWidth = 2.5F * lineWidth
        val i = if (color == MyColor.UNKNOWN) {
            unknownColor ?: 0
        } else {
            // Every colour other than UNKNOWN must have a non-null resource, or the !! throws
            // while drawing.
            context.getColor( color.resource!! )
        }
        paint.color = i
        // This comes after setting the colour, because assigning paint.color also replaces the
        // alpha. colorAlpha therefore overrides any alpha held in the colour.
        paint.alpha = colorAlpha
        if (lineType != LineType.NORMAL) {
            // Each dash array value is scaled by 20, so a pattern of 1 and 0.5 becomes 20 pixels
            // on and 10 off. A NORMAL line gets no path effect and is drawn solid.
            paint.pathEffect = DashPathEffect(lineType.getLineDashArray().map { it*20.toFloat() }.toFloatArray(), 0F)
        }
        // The line is inset 20 pixels at each end and centred vertically. With a width under 40,
        // the end point lies left of the start.
        canvas.drawLine(
            20F, height.toFloat()/2,
            width.toFloat() - 20F, height.toFloat()/2,
            paint
        )
    }

    companion object
}
