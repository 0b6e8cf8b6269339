/*
 * Suspends on AuthV4Network.Provision.getMetadataInitInteraction, then passes the returned result
 * and request pair to the callback. It must be called from a coroutine.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.ResultAPI

@Suppress("ReplaceGetOrSet")
internal suspend fun metadataInitInteractionCallback(
        callback: (ResultAPI, MetadataInitInteraction) -> Unit
) {
    val (resultAPI, metadataInitInteraction) = AuthV4Network.Provision.getMetadataInitInteraction()
    callback(resultAPI, metadataInitInteraction)
}
