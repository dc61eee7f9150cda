/*
 * A route point of a backed-up plan, keyed by plan_id and order.
 */
package jp.dordetia.nps.dto.backup

data class PlanPoint(val plan_id: Int, val order: Int, val lat: Double, val lon: Double)
