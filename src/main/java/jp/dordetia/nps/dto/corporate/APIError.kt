package jp.dordetia.nps.dto.corporate

/**
 * An error from the corporate login server, or CorporateUtil.APICALL_FAILURE when no reply was
 * parsed.
 */
data class APIError(val code: Int, val message: String)
