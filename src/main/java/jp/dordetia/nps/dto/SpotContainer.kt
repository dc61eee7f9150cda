/*
 * Wraps either a MySpot or a Spot. isMySpot records which constructor filled the object, so the
 * other reference stays null. distance starts as null.
 */
package jp.dordetia.nps.dto

import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Spot

class SpotContainer {
    var mySpot: MySpot? = null
    var spot: Spot? = null
    var isMySpot = false
    var distance: Distance? = null

    constructor(mySpot: MySpot) {
        this.mySpot = mySpot
        isMySpot = true
    }

    constructor(spot: Spot) {
        this.spot = spot
        isMySpot = false
    }
}
