package jp.dordetia.nps.dto

/**
 * 距離情報
 * @param distance 距離
 * @param directionFromStart 始点からの方位
 * @param directionFromEnd 終点からの方位
 */
class Distance(val distance: Float, val directionFromStart: Float, val directionFromEnd: Float)
