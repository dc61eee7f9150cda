/*
 * Describes each spot genre with a numeric value, a name string, an icon, a list of category codes
 * and whether a subscription is needed. The lookup tables are built once, when the companion
 * object initializes, and are chosen by MyEnvironment.isNps(). In that mode GYOSYO and TIMEI are
 * absent and HARBOR is present; otherwise the reverse holds. Any genre missing from a table falls
 * back to MYPOINT's entry.
 */
package jp.dordetia.nps.map

import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R

/**
 * value does not follow declaration order: FISHING_PORT is 3 but is declared after SEA_STATION
 * (6), so lookups go through value, never ordinal.
 */
enum class SpotGenre(val value: Int) {
    MYPOINT(0),
    GYOSYO(1),
    TIMEI(2),
    MARINA(4),
    FISHALINA(5),
    SEA_STATION(6),
    FISHING_PORT(3),
    HARBOR(7);


    /**
     * MYPOINT is in every table in both modes, so this fallback resolves in one step instead of
     * recursing forever.
     */
    val nameResource: Int
        get() = nameMap[this] ?: MYPOINT.nameResource

    val iconResource: Int
        get() = iconMap[this] ?: MYPOINT.iconResource

    val catList: List<Int>
        get() = catListMap[this] ?: MYPOINT.catList

    /**
     * True only for GYOSYO and TIMEI, and only outside NPS mode.
     */
    val needSubscribe: Boolean
        get() = needSubscribeList.contains(this)

    companion object {

        // Insertion order here sets the order of genres and names().
        private val nameMap: Map<SpotGenre, Int> =
                if (MyEnvironment.isNps())
                    mapOf(
                            MYPOINT to R.string.search_point_mypoint,
                            MARINA to R.string.search_point_marina,
                            FISHALINA to R.string.search_point_fishalina,
                            SEA_STATION to R.string.search_point_sea_station,
                            FISHING_PORT to R.string.search_point_fishing_port,
                            HARBOR to R.string.search_point_harbor
                    )
                else
                    mapOf(
                            MYPOINT to R.string.search_point_mypoint,
                            GYOSYO to R.string.search_point_gyosyo,
                            TIMEI to R.string.search_point_timei,
                            MARINA to R.string.search_point_marina,
                            FISHALINA to R.string.search_point_fishalina,
                            SEA_STATION to R.string.search_point_sea_station,
                            FISHING_PORT to R.string.search_point_fishing_port
                    )


        private val iconMap: Map<SpotGenre, Int> =
                if (MyEnvironment.isNps())
                    mapOf(
                            MYPOINT to R.drawable.ic_genre_mypoint,
                            MARINA to R.drawable.ic_genre_marina,
                            FISHALINA to R.drawable.ic_genre_fisharina,
                            SEA_STATION to R.drawable.ic_genre_sea_station,
                            FISHING_PORT to R.drawable.ic_genre_fishing_port,
                            HARBOR to R.drawable.ic_genre_harbor
                    )
                else
                    mapOf(
                            MYPOINT to R.drawable.ic_genre_mypoint,
                            GYOSYO to R.drawable.ic_genre_gyosho,
                            TIMEI to R.drawable.ic_genre_ne,
                            MARINA to R.drawable.ic_genre_marina,
                            FISHALINA to R.drawable.ic_genre_fisharina,
                            SEA_STATION to R.drawable.ic_genre_sea_station,
                            FISHING_PORT to R.drawable.ic_genre_fishing_port
                    )

        // Within each table no category code appears under two genres, so fromCategory finds at
        // most one match regardless of iteration order.
        private val catListMap: Map<SpotGenre, List<Int>> =
                if (MyEnvironment.isNps())
                    mapOf(
                            MYPOINT to listOf(),
                            MARINA to listOf(530),
                            FISHALINA to listOf(540),
                            SEA_STATION to listOf(550),
                            FISHING_PORT to listOf(520),
                            HARBOR to listOf(505, 510)
                    )
                else
                    mapOf(
                            MYPOINT to listOf(),
                            GYOSYO to listOf(428, 429),
                            TIMEI to listOf(850),
                            MARINA to listOf(530),
                            FISHALINA to listOf(540),
                            SEA_STATION to listOf(550),
                            FISHING_PORT to listOf(520)
                    )

        private val needSubscribeList: List<SpotGenre> =
                if (MyEnvironment.isNps())
                    emptyList()
                else
                    listOf(
                            GYOSYO, TIMEI
                    )


        // Holds the same genres as nameMap's keys for each mode, so fromInt never returns a genre
        // that lacks a name or icon entry.
        private val myValues: List<SpotGenre> =
                if (MyEnvironment.isNps())
                    values().toList().filter { it !== GYOSYO && it !== TIMEI }
                else
                    values().toList().filter { it !== HARBOR }

        // Initializers run top to bottom, so this must stay below nameMap; moved above it, nameMap
        // would not yet be set.
        val genres: List<SpotGenre> = nameMap.keys.toList()

        // Matches on value, e.g. fromInt(3) gives FISHING_PORT; fromInt(1) gives GYOSYO outside
        // NPS mode but MYPOINT in it, and unknown values also give MYPOINT.
        fun fromInt(index: Int): SpotGenre {
            return myValues.find { it.value == index } ?: MYPOINT
        }

        // fromCategory(510) gives HARBOR in NPS mode and null otherwise; MYPOINT's empty list
        // never matches.
        fun fromCategory(cat: Int): SpotGenre? {
            for ((genre, cats) in catListMap) {
                if (cats.contains(cat)) return genre
            }
            return null
        }

        fun names(): List<SpotGenre> {
            return nameMap.keys.toList()
        }
    }
}
