package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestKeyCallback private constructor(
    private val callback: ((resultAPI: ResultAPI, protocol: GuestKey) -> Unit)?,
    private val listener: SocialHive.AsyncRequestListener?
) : ((GuestKey) -> Unit), Function2<ResultAPI, GuestKey, Unit> {

    /**
     * The form HiveGraph hands to the protocol; only the one-argument invoke is used.
     */
    constructor(callback: (resultAPI: ResultAPI, protocol: GuestKey) -> Unit) : this(callback, null)

    /**
     * The form SocialHiveImpl passes to HiveGraph; only the two-argument invoke is used.
     */
    constructor(listener: SocialHive.AsyncRequestListener) : this(null, listener)

    override fun invoke(it: GuestKey) {
        // The result is derived from the response, and the protocol is still passed on.
        callback!!(HiveGraph.toResultAPI(it.response), it)
    }

    /**
     * Failure maps to the guest-key error code; jsonResponseData is forwarded whatever the result.
     */
    override fun invoke(result: ResultAPI, response: GuestKey) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestKey, "")
        }
        listener!!.onComplete(r, response.response.jsonResponseData)
    }

}
