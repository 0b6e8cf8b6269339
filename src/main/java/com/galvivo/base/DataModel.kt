/*
 * Gives subclasses JSON and Map views built by Android.fieldToJSON and fieldToMap from the
 * instance. toString prints the class's simple name and the JSON indented by four spaces, falling
 * back to compact JSON if indenting throws. Because toJSON is open, overriding it also changes
 * toString.
 */
package com.galvivo.base

import org.json.JSONObject

open class DataModel {

    /**
     * JSON변환
     */
    open fun toJSON(): JSONObject {
        return Android.fieldToJSON(this)
    }

    /**
     * Map변환
     */
    fun toMap(): Map<String, Any?> {
        return Android.fieldToMap(this)
    }

    /**
     * 문자열변환
     */
    public override fun toString(): String {
        return StringBuffer().apply {
            append(this@DataModel.javaClass.simpleName).append(" =\n")
            try {
                append(toJSON().toString(4))
            }catch (e: Exception) {
                append(toJSON().toString())
            }
        }.append("\n").toString()
    }
}
