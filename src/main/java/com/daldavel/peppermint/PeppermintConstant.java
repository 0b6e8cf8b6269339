package com.daldavel.peppermint;

/**
 * Property keys of the Peppermint (hub) login.
 */
public class PeppermintConstant {
    /**
     * The Play Games player id last sent to the server; the same key as SocialKeys.PGS_PLAYERID.
     */
    public static final String PEPPERMINT_DATA_PGS_PLAYERID = "pgs_playerid";
}
