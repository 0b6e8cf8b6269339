package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class GuestGenerateCallback private constructor(
    private val callback: ((resultAPI: ResultAPI, protocol: GuestGenerate) -> Unit)?,
    private val listener: SocialHive.AsyncRequestListener?
) : ((GuestGenerate) -> Unit), Function2<ResultAPI, GuestGenerate, Unit> {

    /**
     * The form HiveGraph hands to the protocol; only the one-argument invoke is used.
     */
    constructor(callback: (resultAPI: ResultAPI, protocol: GuestGenerate) -> Unit) : this(callback, null)

    /**
     * The form SocialHiveImpl passes to HiveGraph; only the two-argument invoke is used.
     */
    constructor(listener: SocialHive.AsyncRequestListener) : this(null, listener)

    override fun invoke(it: GuestGenerate) {
        // The result is derived from the response, and the protocol is still passed on.
        callback!!(HiveGraph.toResultAPI(it.response), it)
    }

    /**
     * Failure maps to the guest-generate error code; jsonResponseData is forwarded whatever the
     * result.
     */
    override fun invoke(result: ResultAPI, response: GuestGenerate) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestGenerate, "")
        }
        listener!!.onComplete(r, response.response.jsonResponseData)
    }

}
