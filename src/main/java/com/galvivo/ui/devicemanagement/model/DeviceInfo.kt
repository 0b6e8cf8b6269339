/*
 * Holds one registered device and can build it from a JSON object, where optString turns any
 * missing key into an empty string.
 */
package com.galvivo.ui.devicemanagement.model

import org.json.JSONObject

data class DeviceInfo(
    val seq: String,
    val os: String,
    val deviceModel: String,
    val deviceName: String,
    var addDate: String
) : Comparable<DeviceInfo> {

    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString("seq"),
        jsonObject.optString("os"),
        jsonObject.optString("device_model"),
        jsonObject.optString("device_name"),
        jsonObject.optString("add_date")
    )

    /**
     * Compares addDate strings character by character, so two different devices with equal addDate
     * compare as 0.
     */
    override fun compareTo(other: DeviceInfo): Int {
        return addDate.compareTo(other.addDate)
    }

    /**
     * Identity rests on seq alone, and hashCode matches it, so records sharing a seq are treated
     * as one device.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is DeviceInfo) {
            this.seq == other.seq
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return seq.hashCode()
    }
}
