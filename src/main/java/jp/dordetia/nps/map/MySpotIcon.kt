/*
 * Defines the spot marker icons, each with an integer value used for parceling and a string key,
 * and maps them to drawable resources. Values 0 to 13 are the current icons, returned by icons()
 * and tinted with a chosen color. Values 100 to 130 are older icons drawn in their own colors.
 * Lookups by integer or string fall back to FLAG when nothing matches, so unknown values still
 * yield an icon. bitmap() loads the drawable, tints it, and can redraw it on a larger canvas so
 * that a chosen point of the icon sits at the bitmap's center.
 */
package jp.dordetia.nps.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.os.Parcel
import android.os.Parcelable

import androidx.core.content.ContextCompat

import jp.dordetia.nps.R
import jp.dordetia.nps.util.DrawableUtil

/**
 * value is what writeToParcel writes, what fromInt matches and what iconUniqueKey embeds, so each
 * entry's number has to stay distinct and unchanged.
 */
enum class MySpotIcon(val value: Int): Parcelable {
    FLAG(0),
    STAR(1),
    FISH_ONE(2),
    FISH_TWO(3),
    SQUID(4),
    PERSON(5),
    DANGER(6),
    TETRAPOD(7),
    ANCHOR(8),
    FISH(9),
    FLAG2(10),
    HOUSE(11),
    LIGHTHOUSE(12),
    MARKER(13),

    // 旧アイコン

    // 旗
    OLD_FLAG_B(100),
    OLD_FLAG_G(101),
    OLD_FLAG_Y(102),
    OLD_FLAG_P(103),
    OLD_FLAG_R(104),

    // 旗2
    OLD_FLAG2_B(105),
    OLD_FLAG2_G(106),
    OLD_FLAG2_Y(107),
    OLD_FLAG2_P(108),
    OLD_FLAG2_R(109),

    // 星
    OLD_STAR_BLUE(110),
    OLD_STAR_GREEN(111),
    OLD_STAR_YELLOW(112),
    OLD_STAR_PINK(113),
    OLD_STAR_RED(114),

    // 顔文字
    OLD_TAIRYOU(115),
    OLD_HYAA(116),
    OLD_NICO(117),
    OLD_MUMUMU(118),

    // 注意だけ
    OLD_CAUTION(119),
    // 魚群だけ
    OLD_GYOGUN_S(120),
    OLD_GYOGUN_M(121),
    OLD_GYOGUN_L(122),
    // 危険だけ
    OLD_DANGER(123),

    // ジャンル
    OLD_GENRE1(124),
    OLD_GENRE2(125),
    OLD_GENRE3(126),
    OLD_GENRE4(127),
    OLD_GENRE5(128),
    OLD_GENRE6(129),
    OLD_GENRE7(130);

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MySpotIcon> = object : Parcelable.Creator<MySpotIcon> {
            override fun createFromParcel(parcel: Parcel): MySpotIcon {
                // An unknown int read back gives FLAG rather than an exception, because fromInt
                // falls back.
                return fromInt(parcel.readInt())
            }

            override fun newArray(size: Int): Array<MySpotIcon?> {
                return arrayOfNulls(size)
            }
        }

        // 値に一致するアイコンを返す。見つからなければFLAG
        fun fromInt(index: Int): MySpotIcon {
            // Linear scan over all 45 entries; fromInt(7) gives TETRAPOD, while fromInt(50) gives
            // FLAG.
            return values().find { it.value == index } ?: FLAG
        }

        // 文字列値に一致するアイコンを返す。見つからなければFLAG
        fun fromTextValue(textValue: String): MySpotIcon {
            // Compares against each entry's getTextValue: "map_star_fish" gives STAR and "flag_b"
            // gives OLD_FLAG_B, while an unknown string gives FLAG.
            return values().find { it.getTextValue() == textValue } ?: FLAG
        }

        // 現行アイコンの一覧
        fun icons(): List<MySpotIcon> {
            // mapOf keeps insertion order, so this list follows the order written in
            // currentDrawableMap.
            return currentDrawableMap.keys.toList()
        }

        /**
         * Membership in this map is what makes an icon current: isOldIcon, icons() and the tinting
         * in bitmap all depend on it.
         */
        private val currentDrawableMap = mapOf(
            FLAG to R.drawable.mypoint_flag,
            STAR to R.drawable.mypoint_star,
            FISH_ONE to R.drawable.mypoint_fish_one,
            FISH_TWO to R.drawable.mypoint_fish_two,
            SQUID to R.drawable.mypoint_squid,
            PERSON to R.drawable.mypoint_person,
            DANGER to R.drawable.mypoint_danger,
            TETRAPOD to R.drawable.mypoint_tetrapod_2,
            ANCHOR to R.drawable.mypoint_anchor,
            FISH to R.drawable.mypoint_fish,
            FLAG2 to R.drawable.mypoint_flag2,
            HOUSE to R.drawable.mypoint_house,
            LIGHTHOUSE to R.drawable.mypoint_lighthouse,
            MARKER to R.drawable.mypoint_marker,
        )
        /**
         * Companion properties initialize in declaration order, so this must stay below
         * currentDrawableMap; plus builds a new map holding the current entries followed by the
         * old ones.
         */
        private val drawableMap = currentDrawableMap + mapOf(
            OLD_FLAG_B to R.drawable.old_mypoint_flag_b,
            OLD_FLAG_G to R.drawable.old_mypoint_flag_g,
            OLD_FLAG_Y to R.drawable.old_mypoint_flag_y,
            OLD_FLAG_P to R.drawable.old_mypoint_flag_p,
            OLD_FLAG_R to R.drawable.old_mypoint_flag_r,
            OLD_FLAG2_B to R.drawable.old_mypoint_flag2_b,
            OLD_FLAG2_G to R.drawable.old_mypoint_flag2_g,
            OLD_FLAG2_Y to R.drawable.old_mypoint_flag2_y,
            OLD_FLAG2_P to R.drawable.old_mypoint_flag2_p,
            OLD_FLAG2_R to R.drawable.old_mypoint_flag2_r,
            OLD_STAR_BLUE to R.drawable.old_mypoint_star_blue,
            OLD_STAR_GREEN to R.drawable.old_mypoint_star_green,
            OLD_STAR_YELLOW to R.drawable.old_mypoint_star_yellow,
            OLD_STAR_PINK to R.drawable.old_mypoint_star_pink,
            OLD_STAR_RED to R.drawable.old_mypoint_star_red,
            OLD_TAIRYOU to R.drawable.old_mypoint_tairyou,
            OLD_HYAA to R.drawable.old_mypoint_hyaa,
            OLD_NICO to R.drawable.old_mypoint_nico,
            OLD_MUMUMU to R.drawable.old_mypoint_mumumu,
            OLD_CAUTION to R.drawable.old_mypoint_caution,
            OLD_GYOGUN_S to R.drawable.old_mypoint_gyogun_s,
            OLD_GYOGUN_M to R.drawable.old_mypoint_gyogun_m,
            OLD_GYOGUN_L to R.drawable.old_mypoint_gyogun_l,
            OLD_DANGER to R.drawable.old_mypoint_danger,
            OLD_GENRE1 to R.drawable.old_mypoint_genre1,
            OLD_GENRE2 to R.drawable.old_mypoint_genre2,
            OLD_GENRE3 to R.drawable.old_mypoint_genre3,
            OLD_GENRE4 to R.drawable.old_mypoint_genre4,
            OLD_GENRE5 to R.drawable.old_mypoint_genre5,
            OLD_GENRE6 to R.drawable.old_mypoint_genre6,
            OLD_GENRE7 to R.drawable.old_mypoint_genre7,
        )

        // アイコンと文字列値の対応
        private val textValueMap = mapOf(
            FLAG to "map_flag",
            FISH_ONE to "map_fish_one",
            FISH_TWO to "map_fish_two",
            SQUID to "map_squid",
            DANGER to "map_danger",
            STAR to "map_star_fish",
            FISH to "map_fish",
            FLAG2 to "map_flag2",
            MARKER to "map_marker",
            LIGHTHOUSE to "map_lighthouse",
            HOUSE to "map_house",
            PERSON to "map_person",
            TETRAPOD to "map_tetrapod",
            ANCHOR to "map_anchor",
            OLD_FLAG_B to "flag_b",
            OLD_FLAG_G to "flag_g",
            OLD_FLAG_Y to "flag_y",
            OLD_FLAG_P to "flag_p",
            OLD_FLAG_R to "flag_r",
            OLD_FLAG2_B to "flag2_b",
            OLD_FLAG2_G to "flag2_g",
            OLD_FLAG2_Y to "flag2_y",
            OLD_FLAG2_P to "flag2_p",
            OLD_FLAG2_R to "flag2_r",
            OLD_STAR_BLUE to "star_blue",
            OLD_STAR_GREEN to "star_green",
            OLD_STAR_YELLOW to "star_yellow",
            OLD_STAR_PINK to "star_pink",
            OLD_STAR_RED to "star_red",
            OLD_TAIRYOU to "tairyou",
            OLD_HYAA to "hyaa",
            OLD_NICO to "nico",
            OLD_MUMUMU to "mumumu",
            OLD_CAUTION to "caution",
            OLD_GYOGUN_S to "gyogun_s",
            OLD_GYOGUN_M to "gyogun_m",
            OLD_GYOGUN_L to "gyogun_l",
            OLD_DANGER to "danger",
            OLD_GENRE1 to "genre1",
            OLD_GENRE2 to "genre2",
            OLD_GENRE3 to "genre3",
            OLD_GENRE4 to "genre4",
            OLD_GENRE5 to "genre5",
            OLD_GENRE6 to "genre6",
            OLD_GENRE7 to "genre7",
        )
    }

    constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the integer value is written; CREATOR reads it back through fromInt.
        parcel.writeInt(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getResource(): Int {
        // Every entry currently has a drawable, so the FLAG fallback only matters for an entry
        // added without one; FLAG itself must stay mapped or the fallback would recurse without
        // end.
        return drawableMap[this] ?: return FLAG.getResource()
    }

    fun getTextValue(): String {
        // Same fallback as getResource; every entry currently has a text value.
        return textValueMap[this] ?: return FLAG.getTextValue()
    }

    fun isOldIcon(): Boolean {
        // True for exactly the values 100 to 130, the entries absent from currentDrawableMap.
        return !currentDrawableMap.keys.contains(this)
    }

    fun iconUniqueKey(colorARGB: Int): String {
        // STAR with 0xFFFF0000 gives "1_-65536", since that ARGB int is negative once the top
        // alpha bit is set.
        return "${this.value}_$colorARGB"
    }

    fun bitmap(context: Context, colorARGB: Int, withMoveCenter: Boolean = false): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, this.getResource())
        if (drawable == null) return null

        // Old icons keep their artwork colors; for current icons SRC_IN paints colorARGB wherever
        // the drawable has alpha, keeping its shape.
        if (!this.isOldIcon()) {
            drawable.setTint(colorARGB)
            drawable.setTintMode(PorterDuff.Mode.SRC_IN)
        }

        if (!withMoveCenter) {
            return DrawableUtil.getBitmap(drawable)
        }

        // 旗やピン型のアイコンは幅と高さ2倍のキャンバスに描き、横方向にずらして基準点を合わせる
        return when (this) {
            // For an icon of W by H, each branch makes a 2W by 2H bitmap, draws the icon in the
            // top half and shifts it right by k·W (canvas.width / 2 equals W). The icon's point at
            // (1−k)·W then sits at the horizontal center, and its bottom edge at the vertical
            // center. Here k is 0.85: with W = 40 the shift is 34, so icon x = 6, 15% across,
            // lands at x = 40.
            FLAG2 -> {
                // ARGB_4444 keeps 4 bits per channel, so colors and alpha edges are coarser than
                // with ARGB_8888.
                val bitmap = Bitmap.createBitmap(
                    (drawable.intrinsicWidth * 2),
                    (drawable.intrinsicHeight * 2),
                    Bitmap.Config.ARGB_4444
                )
                val canvas = Canvas(bitmap)
                // Bounds must be set before draw, since a drawable with empty bounds draws
                // nothing.
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                canvas.translate(canvas.width / 2 * 0.85F, 0F)
                drawable.draw(canvas)
                bitmap
            }
            FLAG -> {
                val bitmap = Bitmap.createBitmap(
                    (drawable.intrinsicWidth * 2),
                    (drawable.intrinsicHeight * 2),
                    Bitmap.Config.ARGB_4444
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                // With k = 0.72 and W = 40 the shift is 28.8, so icon x = 11.2, 28% across, lands
                // at the center.
                canvas.translate(canvas.width / 2 * 0.72F, 0F)
                drawable.draw(canvas)
                bitmap
            }
            LIGHTHOUSE, MARKER -> {
                val bitmap = Bitmap.createBitmap(
                    (drawable.intrinsicWidth * 2),
                    (drawable.intrinsicHeight * 2),
                    Bitmap.Config.ARGB_4444
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                // With k = 0.5 the icon is centered horizontally: with W = 40 it spans 20 to 60 on
                // an 80-wide bitmap.
                canvas.translate(canvas.width / 2 * 0.5F, 0F)
                drawable.draw(canvas)
                bitmap
            }
            OLD_FLAG_B, OLD_FLAG_G, OLD_FLAG_Y, OLD_FLAG_P, OLD_FLAG_R,
            OLD_FLAG2_B, OLD_FLAG2_G, OLD_FLAG2_Y, OLD_FLAG2_P, OLD_FLAG2_R -> {
                val bitmap = Bitmap.createBitmap(
                    (drawable.intrinsicWidth * 2),
                    (drawable.intrinsicHeight * 2),
                    Bitmap.Config.ARGB_4444
                )
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                // With k = 0.98 the icon's left edge lands almost at the center, leaving 2% of its
                // width, 0.8 of 40, to the left.
                canvas.translate(canvas.width / 2 * 0.98F, 0F)
                drawable.draw(canvas)
                bitmap
            }
            else -> DrawableUtil.getBitmap(drawable)
        }
    }
}
