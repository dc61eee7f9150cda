/*
 * Wraps the list of plan route points read from a backup.
 */
package jp.dordetia.nps.dto.backup

data class PlanPoints(val records: List<PlanPoint>)
