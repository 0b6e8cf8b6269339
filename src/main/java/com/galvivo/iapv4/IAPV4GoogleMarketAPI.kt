package com.galvivo.iapv4

import com.galvivo.IAPV4

/**
 * A market that can consume several purchases in one call, reporting one result per marketPid.
 */
internal interface IAPV4GoogleMarketAPI {
    fun consumeMulti(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4ConsumeMultiListener)
}
