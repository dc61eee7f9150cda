package jp.dordetia.nps.mapscaleview

/** One scale bar: [length] screen pixels stand for [distance] [unit]s. */
class Scale(private val length: Float, private val distance: Float, private val unit: String) {
    fun length(): Float = length
    fun distance(): Float = distance
    fun unit(): String = unit
}

/** The bars shown: [top] always, [bottom] only while both systems are shown. */
class Scales(private val top: Scale, private val bottom: Scale?) {
    fun top(): Scale = top
    fun bottom(): Scale? = bottom
}
