/*
 * Renders map symbol images by filling a ruler bubble layout, measuring it and drawing it into a
 * bitmap through generate. generateBubbleSymbolImage makes one bitmap per point. The first point
 * shows the start label, and each later point shows the distance and direction of the leg from the
 * previous point. generateBubbleSymbolImageFrontAndBehind makes at most two bitmaps, for the legs
 * into and out of one point. Keys come from keyFormat formatted with a point index. A single
 * inflated layout is reused for every entry, so each bitmap is drawn before the text is changed
 * for the next.
 */
package jp.dordetia.nps.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.mapbox.mapboxsdk.annotations.BubbleLayout
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.R
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor

class SymbolGenerator {

    companion object {

        fun generateBubbleSymbolImage(context: Context, keyFormat: String, latLngs: List<LatLng>): LinkedHashMap<String, Bitmap> {
            // Inflated once and reused, and each pass snapshots it into its own bitmap.
            val bubbleLayout = LayoutInflater.from(context).inflate(R.layout.ruler_bubble_layout, null) as BubbleLayout

            // Unspecified mode lets the bubble size itself to its text.
            val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            val map = linkedMapOf<String, Bitmap>()

            latLngs.forEachIndexed { index, latLng ->
                if (index == 0) {
                    bubbleLayout.findViewById<TextView>(R.id.startTextView).visibility = View.VISIBLE
                    bubbleLayout.findViewById<TextView>(R.id.contentTextView).visibility = View.GONE
                } else {
                    // The bubble at index i describes the leg ending at point i.
                    val distance: Distance = MapLocation.distanceBetween(latLngs[index - 1], latLng)
                    bubbleLayout.findViewById<TextView>(R.id.startTextView).visibility = View.GONE
                    bubbleLayout.findViewById<TextView>(R.id.contentTextView).visibility = View.VISIBLE
                    bubbleLayout.findViewById<TextView>(R.id.contentTextView).text = UnitConvertor.distanceString(distance.distance) + "\n" +
                            UnitConvertor.directionString(distance.directionFromStart)
                }

                // Measured first because the arrow position depends on the width for the new text.
                bubbleLayout.measure(measureSpec, measureSpec)

                val measuredWidth = bubbleLayout.measuredWidth

                // Centers the arrow less 5; a measured width of 120 puts it at 55.
                bubbleLayout.setArrowPosition(measuredWidth.toFloat() / 2 - 5)

                // Indexes are distinct, so no entry overwrites another; the map keeps point order.
                map.put(String.format(keyFormat, index), generate(bubbleLayout))
            }

            return map
        }

        /**
         * The key for targetIndex holds the leg from the previous point to the target, and the key
         * for targetIndex + 1 holds the leg from the target to the next point. These keys line up
         * with the ones generateBubbleSymbolImage gives the same legs.
         */
        fun generateBubbleSymbolImageFrontAndBehind(context: Context, keyFormat: String, targetIndex: Int, targetLatLng: LatLng, beforerLatLng: LatLng?, afterLatLng: LatLng?): LinkedHashMap<String, Bitmap> {
            val bubbleLayout = LayoutInflater.from(context).inflate(R.layout.ruler_bubble_layout, null) as BubbleLayout
            val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            val map = linkedMapOf<String, Bitmap>()

            // The start label is always hidden here, even for a first point.
            bubbleLayout.findViewById<TextView>(R.id.startTextView).visibility = View.GONE
            bubbleLayout.findViewById<TextView>(R.id.contentTextView).visibility = View.VISIBLE

            if (beforerLatLng != null) {
                val distance = MapLocation.distanceBetween(beforerLatLng, targetLatLng)

                bubbleLayout.findViewById<TextView>(R.id.contentTextView).text = UnitConvertor.distanceString(distance.distance) + "\n" +
                        UnitConvertor.directionString(distance.directionFromStart)

                bubbleLayout.measure(measureSpec, measureSpec)
                val measuredWidth = bubbleLayout.measuredWidth
                bubbleLayout.setArrowPosition(measuredWidth.toFloat() / 2 - 5)
                map[String.format(keyFormat, targetIndex)] = generate(bubbleLayout)
            }

            // With both neighbors null, the returned map is empty.
            if (afterLatLng != null) {
                val distance = MapLocation.distanceBetween(targetLatLng, afterLatLng)

                bubbleLayout.findViewById<TextView>(R.id.contentTextView).text = UnitConvertor.distanceString(distance.distance) + "\n" +
                        UnitConvertor.directionString(distance.directionFromStart)

                bubbleLayout.measure(measureSpec, measureSpec)
                val measuredWidth = bubbleLayout.measuredWidth
                bubbleLayout.setArrowPosition(measuredWidth.toFloat() / 2 - 5)
                map[String.format(keyFormat, targetIndex + 1)] = generate(bubbleLayout)
            }

            return map
        }

        /**
         * Measures the view, lays it out at the origin and draws it onto a transparent ARGB_8888
         * bitmap of its measured size. Bitmap.createBitmap throws if either measured dimension is
         * 0.
         */
        @Suppress("UnnecessaryVariable")
        fun generate(view: View): Bitmap {
            val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            view.measure(measureSpec, measureSpec)

            val measuredWidth = view.measuredWidth
            val measuredHeight = view.measuredHeight

            // Layout must come before draw so that the view and its children have positions and
            // bounds.
            view.layout(0, 0, measuredWidth, measuredHeight)
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
            // Areas the view does not paint stay transparent on the map.
            bitmap.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            return bitmap
        }
    }
}
