/*
 * Parses a balance JSON object string into total, real and bonus counts and keeps the raw text for
 * toString.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStoreBalance @Throws(JSONException::class)
constructor(jsonLebiBalanceInfo: String) {
  var originalJson: String = ""
    internal set

  var total = 0
    internal set
  var real = 0
    internal set
  var bonus = 0
    internal set

  init {
    // Blank or empty input throws before parsing; malformed JSON throws from JSONObject.
    if (jsonLebiBalanceInfo.isNullOrBlank()) {
      throw JSONException("jsonLebiBalanceInfo is null")
    }

    originalJson = jsonLebiBalanceInfo

    JSONObject(originalJson).let {
      // optInt yields 0 for missing or non-numeric fields, so {"total":150} gives total 150, real
      // 0, bonus 0.
      total = it.optInt("total")
      real = it.optInt("real")
      bonus = it.optInt("bonus")
    }
  }

  override fun toString(): String {
    return "LebiBalance Info: " + originalJson
  }
}
