package com.galvivo.social

/**
 * The names under which the social (hub) session and the PGS settings are kept in Property. The
 * peppermint names are also read directly by the engine bridge, so they carry no prefix.
 */
object SocialKeys {
    val DID = "did"
    val UID = "uid"
    val UID_SESSION_TOKEN = "sessionkey"
    val PEPPERMINT = "peppermint"
    val PEPPERMINT_GUEST = "peppermint_guest"
    val PEPPERMINT_GUEST_UID = "peppermint_guest_uid"
    val PGS_PLAYERID = "pgs_playerid"
    val PGS_ACCESS_TOKEN = "pgs_access_token"
    val ENABLE_PGS = "enable_pgs"
    val MAX_RETRY_PGS = "max_retry_pgs"
    val RETRY_PGS = "retry_pgs"
}
