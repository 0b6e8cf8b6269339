/*
 * Holds the string constants for auth state. The ones prefixed "auth." are property names used
 * with Property, and the unprefixed ones are values that some of those properties take.
 * AuthVerifier reads and writes SESSION_DATA through Property with these keys.
 */
package com.galvivo.auth

/**
 * The names under which the auth state is kept in Property, and the values some of them take.
 */
object AuthKeys {
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val ACCOUNT_VID = "auth.account_vid"
    const val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"
    const val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    const val AGREEMENT_LOG_PROPERTY = "auth.agreement_log_property"
    /**
     * AGREEMENT_LOG_VALUE_COMPLETED and AGREEMENT_PRIVACY_VALUE_COMPLETED are both "completed", so
     * a stored value alone doesn't show which key it belongs to.
     */
    const val AGREEMENT_LOG_VALUE_COMPLETED = "completed"
    const val AGREEMENT_LOG_VALUE_SENDING = "sending"
    const val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    const val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    const val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    const val AGREEMENT_VERSION = "auth.agreement_version"
    const val DID = "auth.did"
    const val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_version"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val GUEST_VID = "auth.guest_vid"
    const val GUEST_VID_TYPE = "auth.guest_vid_type"
    const val IS_AUTHORIZED = "auth.is_authorized"
    const val IS_CHECKED_PERMISSION = "auth.is_checked_permission"
    const val MIGRATION_COMPLETION = "auth.migration_completion"
    const val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"
    const val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
    /**
     * AuthVerifier keeps a JSON array of {start, length} objects here, in seconds and capped at
     * 100. It removes the key once every kept entry has been sent.
     */
    const val SESSION_DATA = "auth.session_data"
}
