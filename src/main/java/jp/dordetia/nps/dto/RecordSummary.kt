/*
 * Pairs a count of visible records with a count of visible points.
 */
package jp.dordetia.nps.dto

data class RecordSummary(val recordVisibleCount: Int, val recordVisiblePointCount: Int)
