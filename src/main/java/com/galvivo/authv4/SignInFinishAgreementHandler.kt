/*
 * After a successful agreement call, adds the player's ID to the JSON object of players kept in
 * Property, marks the agreement as sent and writes both out; a failed result changes nothing.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import org.json.JSONObject

internal class SignInFinishAgreementHandler(
    private val playerInfo: AuthV4.PlayerInfo
) : (ResultAPI, AddSetInfo) -> Unit {

    override fun invoke(resultApi: ResultAPI, addSetInfo: AddSetInfo) {
        if (resultApi.isSuccess) {
            val sentPlayerListData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
            var sentPlayerList: JSONObject
            try {
                // A missing or blank stored value starts a new empty object.
                if (sentPlayerListData.isNullOrBlank()) {
                    sentPlayerList = JSONObject()
                } else {
                    sentPlayerList = JSONObject(sentPlayerListData)
                }

                // The ID becomes a key with an empty value, so a stored {"7":""} with player 9
                // becomes {"7":"","9":""}, and a repeated ID stays one entry.
                sentPlayerList.put(playerInfo.playerId.toString(), "")
            } catch (e: Exception) {
                // If parsing fails, the list is replaced by an empty object that lacks even this
                // player's ID.
                sentPlayerList = JSONObject()
            }

            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "true")
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentPlayerList.toString())

            Property.INSTANCE.writeProperties()
        }
    }
}
