/*
 * Stateless helpers that turn integer navigation-status and ship-type codes into short display
 * labels, using fixed tables in two companion functions; any code not listed returns "-----".
 */
package jp.dordetia.nps.util

class Ais {
	companion object {
		fun navistatString(navistat:Int): String {
			val nav:String = when (navistat) {
				0    -> "under way using engine"
				1    -> "at anchor"
				2    -> "not under command"
				3    -> "restricted maneuverability"
				4    -> "constrained by her draught"
				5    -> "moored"
				6    -> "aground"
				7    -> "engaged in fishing"
				8    -> "under way sailing"
				// Codes 9, 10 and 13 share one label; values outside 0..15, such as 16 or -1, fall
				// to the dash placeholder.
				9,10,13  -> "reserved for future"
				11,12    -> "regional use"
				14   -> "AIS-SART (active), MOB-AIS, EPIRB-AIS"
				15   -> "undefined"
				else -> "-----"
			}
			return nav
		}
		/**
		 * Codes below 10 or above 99, for example 0 or 100, return "-----".
		 */
		fun shipTypeString(shiptype:Int): String {
			val ship:String = when(shiptype) {
				in 10..19 -> "Reserved"
				in 20..28 -> "Wing In Grnd"
				// Only 29 is SAR Aircraft; 20 through 28 match the range above.
				29 -> "SAR Aircraft"
				30 -> "Fishing"
				in 31..32 -> "Tug"
				33 -> "Dredger"
				34 -> "Dive Vessel"
				35 -> "Military Ops"
				36 -> "Sailing Vessel"
				37 -> "Pleasure Craft"
				in 38..39 -> "Reserved"
				in 40..49 -> "High-Speed Craft"
				50 -> "Pilot Vessel"
				51 -> "SAR"
				// 52 returns the same "Tug" label as 31 and 32.
				52 -> "Tug"
				53 -> "Port Tender"
				54 -> "Anti-Pollution"
				55 -> "Law Enforce"
				in 56..57 -> "Local Vessel"
				58 -> "Medical Trans"
				59 -> "Special Craft"
				in 60..69 -> "Passenger"
				in 70..79 -> "Cargo"
				in 80..89 -> "Tanker"
				in 90..99 -> "Other"
				else -> "-----"
			}
			return ship
		}
	}
}
