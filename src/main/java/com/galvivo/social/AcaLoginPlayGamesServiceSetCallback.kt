package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class AcaLoginPlayGamesServiceSetCallback private constructor(
    private val callback: ((resultAPI: ResultAPI, protocol: AcaLoginPlayGamesServiceSet) -> Unit)?,
    private val listener: SocialHive.AsyncRequestListener?
) : ((AcaLoginPlayGamesServiceSet) -> Unit), Function2<ResultAPI, AcaLoginPlayGamesServiceSet, Unit> {

    /**
     * The form HiveGraph hands to the protocol; only the one-argument invoke is used.
     */
    constructor(callback: (resultAPI: ResultAPI, protocol: AcaLoginPlayGamesServiceSet) -> Unit) : this(callback, null)

    /**
     * The form SocialHiveImpl passes to HiveGraph; only the two-argument invoke is used.
     */
    constructor(listener: SocialHive.AsyncRequestListener) : this(null, listener)

    override fun invoke(it: AcaLoginPlayGamesServiceSet) {
        // The protocol is passed along beside its result so callers can read its other fields.
        callback!!(HiveGraph.toResultAPI(it.response), it)
    }

    /**
     * Any failure is replaced by a fixed error code with an empty message; the response content
     * still goes through.
     */
    override fun invoke(result: ResultAPI, response: AcaLoginPlayGamesServiceSet) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, "")
        }
        listener!!.onComplete(r, response.response.contentJSONObject)
    }

}
