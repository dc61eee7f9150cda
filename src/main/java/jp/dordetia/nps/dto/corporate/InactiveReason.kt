/*
 * Why a corporate login is not active; LoginStatus carries one, parcelled by name.
 */
package jp.dordetia.nps.dto.corporate

enum class InactiveReason {
    LOGIN_EXPIRED,
    OFFLINE_MODE_EXPIRED,
    NOT_LOGGED_IN
}
