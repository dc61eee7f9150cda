/*
 * Computes and draws one or two scale bars for a Web-Mercator map. update stores the camera zoom
 * and latitude, and recompute turns them into metres per pixel. It rounds the distance that fits
 * the bar width down to a 1, 2 or 5 step, once in metres and once in nautical miles, and keeps the
 * bars the unit mode asks for. It stores the result, hands it to the listener and invalidates.
 * onDraw only paints the stored Scales, so nothing shows until update has given a zoom of zero or
 * more.
 */
package jp.dordetia.nps.mapscaleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Scale bars for a Web-Mercator map: metres (m / km) on top and nautical miles (NM) below, or
 * only one of them. [update] takes the camera zoom and latitude; the listener gets the bars
 * each time they change.
 */
class MapScaleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    /**
     * BOTH puts the metric bar on top and miles below; METERS and MILES put their single bar in
     * top and leave bottom null.
     */
    private enum class Units { BOTH, METERS, MILES }

    private val density = resources.displayMetrics.density
    /**
     * 100 dp in pixels: the bar width used before layout gives the view a width, and the content
     * width asked for in onMeasure.
     */
    private val maxBarWidth = 100 * density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = 2 * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 12 * density
    }
    private var units = Units.BOTH
    /**
     * -1 means no camera position yet; recompute returns early until update sets a zoom of 0 or
     * more.
     */
    private var zoom = -1f
    private var latitude = 0.0
    private var scales: Scales? = null
    private var listener: ((Scales) -> Unit)? = null

    fun setListener(listener: (Scales) -> Unit) {
        this.listener = listener
    }

    fun metersOnly() = setUnits(Units.METERS)

    fun milesOnly() = setUnits(Units.MILES)

    fun update(zoom: Float, lat: Double) {
        this.zoom = zoom
        this.latitude = lat
        recompute()
    }

    private fun setUnits(units: Units) {
        this.units = units
        recompute()
    }

    private fun recompute() {
        if (zoom < 0) return
        val metersPerPixel = metersPerPixel(zoom, latitude, density)
        // Before layout the width is 0, so the full 100 dp is used; afterwards the width inside
        // the padding is used, e.g. a 120 px view with 10 px padding on each side gives 100 px.
        val barWidth = if (width > 0) (width - paddingLeft - paddingRight).toFloat() else maxBarWidth
        // Example: zoom 10, latitude 0 and density 1 give 40075016.686 / 262144 ≈ 152.87 m per
        // pixel, so 100 px spans about 15287 m; that rounds down to a 10 km bar of about 65.4 px
        // and to 5 NM (9260 m) of about 60.6 px.
        val maxMeters = barWidth * metersPerPixel
        val metric = metricScale(maxMeters, metersPerPixel)
        val miles = milesScale(maxMeters, metersPerPixel)
        val s = when (units) {
            Units.BOTH -> Scales(metric, miles)
            Units.METERS -> Scales(metric, null)
            // In miles-only mode the miles bar is stored as top, so onDraw needs no special case.
            Units.MILES -> Scales(miles, null)
        }
        // Stored before the listener and invalidate, so the listener and the next onDraw see the
        // same bars.
        scales = s
        listener?.invoke(s)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputes so the bars fit the real width instead of the 100 dp default.
        recompute()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // One row is a text line plus three stroke widths, which matches how far onDraw moves y
        // per bar; two rows are always reserved, even when only one bar is shown.
        val lineHeight = textPaint.fontSpacing + linePaint.strokeWidth * 3
        val w = (maxBarWidth + paddingLeft + paddingRight).toInt()
        val h = (lineHeight * 2 + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val s = scales ?: return
        var y = paddingTop.toFloat()
        // Top bar first, then bottom; a null bottom is skipped.
        listOfNotNull(s.top(), s.bottom()).forEach { scale ->
            val x0 = paddingLeft.toFloat()
            val x1 = x0 + scale.length()
            y += textPaint.fontSpacing
            // y is the row's text line bottom; raising the baseline by the descent keeps
            // descenders above the bar.
            canvas.drawText(label(scale), x0, y - textPaint.descent(), textPaint)
            // The bar lies two stroke widths below the text, with end ticks rising from it to y;
            // adding 1.5 ticks (three stroke widths) ends the row as onMeasure expects.
            val tick = linePaint.strokeWidth * 2
            canvas.drawLine(x0, y + tick, x1, y + tick, linePaint)
            canvas.drawLine(x0, y, x0, y + tick, linePaint)
            canvas.drawLine(x1, y, x1, y + tick, linePaint)
            y += tick * 1.5f
        }
    }

    companion object {
        /**
         * Metres around the equator for the Web-Mercator ground resolution; METERS_PER_MILE is the
         * nautical mile.
         */
        private const val EARTH_CIRCUMFERENCE = 40075016.686
        private const val TILE_SIZE = 256
        private const val METERS_PER_MILE = 1852.0

        /** Metres per screen pixel of a 256-px Web-Mercator tile (256 dp on screen). */
        private fun metersPerPixel(zoom: Float, lat: Double, density: Float): Double =
            EARTH_CIRCUMFERENCE * cos(Math.toRadians(lat)) / (TILE_SIZE * 2.0.pow(zoom.toDouble())) / density

        /** The largest 1, 2 or 5 times a power of ten that is at most [max]. */
        private fun roundDown(max: Double): Double {
            // Zero or negative input gives a 0 bar, e.g. at latitude 90 where the cosine is 0.
            if (max <= 0) return 0.0
            // p is the power of ten at or below max: 15287 gives 10000.
            val p = 10.0.pow(floor(log10(max)))
            // 5p, 2p and 1p are tried in that order; the small tolerance lets a max that lands a
            // hair below a step through floating-point rounding still pick that step.
            return listOf(5.0, 2.0, 1.0).map { it * p }.first { it <= max * (1 + 1e-9) }
        }

        private fun metricScale(maxMeters: Double, metersPerPixel: Double): Scale {
            val meters = roundDown(maxMeters)
            // 1000 m and more is shown in km (10000 m becomes 10 km); less stays in metres.
            return if (meters >= 1000) Scale((meters / metersPerPixel).toFloat(), (meters / 1000).toFloat(), "km")
            else Scale((meters / metersPerPixel).toFloat(), meters.toFloat(), "m")
        }

        private fun milesScale(maxMeters: Double, metersPerPixel: Double): Scale {
            // Rounded in nautical miles, then turned back into metres and divided by metres per
            // pixel to get the bar length.
            val miles = roundDown(maxMeters / METERS_PER_MILE)
            return Scale((miles * METERS_PER_MILE / metersPerPixel).toFloat(), miles.toFloat(), "NM")
        }

        private fun label(scale: Scale): String {
            val d = scale.distance()
            // Distances of 1 or more show as whole numbers; smaller ones keep their Float decimal,
            // e.g. 0.5 NM shows as "0.5 NM".
            return (if (d >= 1) d.toInt().toString() else d.toString()) + " " + scale.unit()
        }
    }
}
