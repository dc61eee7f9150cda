/*
 * Builds the layer and source IDs, which are always equal, by prefixing the tag with SIGNATURE
 * between hashes, so "roads" gives "#for-nps-system#roads".
 */
package jp.dordetia.nps.dto.map

/**
 * アプリの地図レイヤーの情報
 */
class MyLayer(val simpleTag: String) {
    val layerId = tag(simpleTag)

    val sourceId = tag(simpleTag)

    companion object {
        /** レイヤーIDのタグ */
        private fun tag(txt: String) = "#${SIGNATURE}#$txt"

        /** レイヤーIDのタグ */
        const val SIGNATURE = "for-nps-system"
    }
}
