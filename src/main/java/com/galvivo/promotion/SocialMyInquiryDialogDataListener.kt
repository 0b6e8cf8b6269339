/*
 * Receives my-inquiry dialog data callbacks and ignores both the result and the data.
 */
package com.galvivo.promotion

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class SocialMyInquiryDialogDataListener : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(resultAPI: ResultAPI, jsonData: JSONObject?) { }
}
