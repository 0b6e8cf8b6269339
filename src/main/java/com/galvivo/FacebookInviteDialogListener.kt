package com.galvivo

import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dialog Listener class selected friends list will be return
 *
 */
class FacebookInviteDialogListener(
    private val jObj: JSONObject,
    private val apiName: String,
    private val listener: SocialHive.SocialRequestListener
) : SocialV4ProviderAdapter.ShowInvitationDialogListener {
    /**
     * Call when user is selecting list of friends and apply button is clicked.
     *
     * @param invitedUserList It specifies list of selected users to send app request to them
     */
    override fun onShowInvitationDialog(result: ResultAPI, invitedUserList: MutableList<String>?) {
        // Writes into the caller's jObj, so keys already in it are kept and the caller sees these
        // additions.
        try {
            jObj.put("service", "facebook")
            jObj.put("type", apiName)

            if(result.isSuccess) {
                jObj.put("error_code", 0)
                jObj.put("error_msg", result.errorMessage)

                // The receivers key is written only for a non-empty selection; a null or empty
                // list leaves it absent.
                invitedUserList?.let {
                    if (invitedUserList.isNotEmpty()) {
                        val jsonArray = JSONArray()
                        for (userID in invitedUserList) {
                            jsonArray.put(userID)
                        }
                        jObj.put("receivers", jsonArray)
                    }
                }
            } else {
                // A cancelled invitation dialog reports 2004; every other failure reports 2003.
                if(result.code == ResultAPI.Code.SocialFacebookCancelShowInvitation)
                    jObj.put("error_code", 2004)
                else
                    jObj.put("error_code", 2003)

                jObj.put("error_msg", result.errorMessage)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Called even after an exception, with whatever keys were written so far.
        listener.onComplete(result, jObj)
    }
}
