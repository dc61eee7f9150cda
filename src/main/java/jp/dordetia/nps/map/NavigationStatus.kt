/*
 * Tracks at most one navigation target, which is a MySpot, a Plan or a Spot, and, for a plan,
 * which of its points is current. Each setNavigation overload calls clear first, so setting a new
 * target drops the old one and resets the plan index to 0. It then returns the target's
 * coordinate. navigationLatLng resolves the coordinate by checking mySpot, then plan, then spot.
 * The increment and decrement methods step the plan index only within the point list.
 */
package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Spot

class NavigationStatus {
    private var _mySpot: MySpot? = null
    private var _plan: Plan? = null
    private var _spot: Spot? = null
    /**
     * Index into the current plan's points; it stays between 0 and the last index because only the
     * bounds-checked increment and decrement methods change it.
     */
    private var _planNavigationPosition = 0

    fun navigationing(): Boolean {
        return _mySpot != null || _plan != null || _spot != null
    }


    fun navigationingPlan(): Plan? {
        return _plan
    }


    fun navigationingMySpot(): MySpot? {
        return _mySpot
    }

    fun navigationingSpot(): Spot? {
        return _spot
    }

    /**
     * Returns (has previous, has next); for a 3-point plan at position 2 this gives (true, false),
     * and with no plan both are false.
     */
    fun hasNextPrev(): Pair<Boolean, Boolean> {
        val plan = navigationingPlan()
        if (plan == null) {
            return Pair(first = false, second = false)
        }

        return Pair(
                first = _planNavigationPosition != 0,
                second = _planNavigationPosition + 1 < plan.points.size
        )
    }


    fun clear() {
        _mySpot = null
        _plan = null
        _spot = null
        _planNavigationPosition = 0
    }

    fun setNavigation(mySpot: MySpot): LatLng? {
        clear()
        _mySpot = mySpot
        return navigationLatLng()
    }

    fun setNavigation(plan: Plan): LatLng? {
        clear()
        _plan = plan
        return navigationLatLng()
    }

    fun setNavigation(spot: Spot): LatLng? {
        clear()
        _spot = spot
        return navigationLatLng()
    }

    fun navigationLatLng(): LatLng? {
        return if (_mySpot != null) {
            _mySpot?.latLng()
        } else if (_plan != null) {
            // An empty plan yields null instead of indexing into the empty list.
            if (_plan!!.points.isEmpty()) null else {
                _plan!!.points[_planNavigationPosition]
            }
        } else {
            _spot?.latLng
        }
    }

    fun hasNextPlan(): Boolean {
        return _plan?.let {
            _planNavigationPosition + 1 < it.points.size
        } ?: false
    }

    fun hasPrevPlan(): Boolean {
        return _plan?.let {
            _planNavigationPosition - 1 >= 0
        } ?: false
    }

    fun incrementPlanLatLng(): LatLng? {
        return if (hasNextPlan()) {
            // The index is advanced before reading, so the returned coordinate is the new current
            // point; at the last point this returns null and leaves the index unchanged.
            _planNavigationPosition++
            navigationLatLng()
        } else null
    }

    fun decrementPlanLatLng(): LatLng? {
        return if (hasPrevPlan()) {
            _planNavigationPosition--
            navigationLatLng()
        } else null
    }
}
