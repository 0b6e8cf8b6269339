package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

/**
 * Adapts a two-argument callback to the single-argument form the protocol invokes.
 */
internal class AcaLoginPlayGamesServiceCallback private constructor(
    private val callback: ((resultAPI: ResultAPI, protocol: AcaLoginPlayGamesService) -> Unit)?,
    private val listener: SocialHive.AsyncRequestListener?
) : ((AcaLoginPlayGamesService) -> Unit), Function2<ResultAPI, AcaLoginPlayGamesService, Unit> {

    /**
     * The form HiveGraph hands to the protocol; only the one-argument invoke is used.
     */
    constructor(callback: (resultAPI: ResultAPI, protocol: AcaLoginPlayGamesService) -> Unit) : this(callback, null)

    /**
     * The form SocialHiveImpl passes to HiveGraph; only the two-argument invoke is used.
     */
    constructor(listener: SocialHive.AsyncRequestListener) : this(null, listener)

    override fun invoke(it: AcaLoginPlayGamesService) {
        callback!!(HiveGraph.toResultAPI(it.response), it)
    }

    /**
     * Any failure becomes a fixed network-error code with an empty message; the response body is
     * forwarded either way.
     */
    override fun invoke(result: ResultAPI, response: AcaLoginPlayGamesService) {
        var r = result
        if (!result.isSuccess) {
            r = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, "")
        }
        listener!!.onComplete(r, response.response.contentJSONObject)
    }

}
