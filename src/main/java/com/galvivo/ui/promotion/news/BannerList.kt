/*
 * Builds a list of banners from a JSON object: the outer class walks the "banner" array and wraps
 * each element in a Banner, which copies its fields once at construction. Absent keys give 0 or
 * empty strings, and both classes keep the source JSON for a toString indented by four spaces.
 */
package com.galvivo.ui.promotion.news

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {
    var bannerList = ArrayList<Banner>()
    class Banner(private val jsonObject: JSONObject) {
        var pid = 0
        var image = ""
        var link = ""
        var startUnixTime: Long = 0
        var endUnixTime: Long = 0
        var campaignType = ""
        var viewType = ""

        init {
            pid = jsonObject.optInt("pid")
            image = jsonObject.optString("image")
            link = jsonObject.optString("link")
            startUnixTime = jsonObject.optLong("start_unixtimstamp", 0)
            endUnixTime = jsonObject.optLong("end_unixtimstamp", 0)
            campaignType = jsonObject.optString("type_camp")
            viewType = jsonObject.optString("view_type")
        }

        override fun toString(): String {
            return this.jsonObject.toString(4)
        }
    }

    init {
        // A missing or non-array "banner" key leaves bannerList empty, while an element that is
        // not a JSON object makes getJSONObject throw.
        val rawBannerList: JSONArray? = jsonObject.optJSONArray("banner")
        rawBannerList?.let {
            val len = rawBannerList.length()
            for (i in 0 until len) {
                bannerList.add(Banner(rawBannerList.getJSONObject(i)))
            }
        }
    }


    override fun toString(): String {
        return this.jsonObject.toString(4)
    }
}
