/*
 * Immutable holder that pairs a code and a name with a map coordinate.
 */
package jp.dordetia.nps.dto

import com.mapbox.mapboxsdk.geometry.LatLng

class Tide(val code: String, val name: String, val latlng: LatLng)
