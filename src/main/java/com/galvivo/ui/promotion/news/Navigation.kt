/*
 * Parses a navigation JSON object into a gift box icon URL, a badge expiry and a list of menus,
 * where each menu can carry an Icon and a Contents part. Each class reads its values once in init
 * with opt getters, so absent keys leave numbers at 0 and strings empty instead of throwing. Each
 * class also keeps its source JSON for an indented toString.
 */
package com.galvivo.ui.promotion.news

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class Navigation(private val jsonObject: JSONObject) {
    var menuList = ArrayList<Menu>()
    var giftBoxIconUrl = ""
    var badgeExpireSecond = 0

    class Menu(private val jsonObject: JSONObject) {
        var id = 0
        var order = 0
        var title = ""
        var promotionType = ""
        var bannerType = ""
        var lastBannerUpdated = 0

        class Icon(private val jsonObject: JSONObject) {
            var onLightDark = ""
            var offLight = ""
            var offDark = ""
            override fun toString(): String {
                return this.jsonObject.toString(4)
            }

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }
        }

        /**
         * Stays null when the menu JSON has no "icon" object, so callers must check it before use.
         */
        var icon: Icon? = null

        class Contents(private val jsonObject: JSONObject) {
            var area = ""
            var link = ""
            var accept = ""
            override fun toString(): String {
                return this.jsonObject.toString(4)
            }

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }
        }

        /**
         * Null unless "contents" holds a JSON object, just like icon.
         */
        var contents: Contents? = null

        init {
            // A missing id or order becomes 0, so several menus can share id 0 and cannot be told
            // apart from a real id 0.
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")
            jsonObject.optJSONObject("icon")?.let { rawIcon->
                this.icon = Icon(rawIcon)
            }

            jsonObject.optJSONObject("contents")?.let { rawContents ->
                this.contents = Contents(rawContents)
            }
        }

        override fun toString(): String {
            return this.jsonObject.toString(4)
        }

    }


    override fun toString(): String {
        return this.jsonObject.toString(4)
    }

    /**
     * This init runs after the property initializers above, so menuList is already an empty list
     * when menus are added to it.
     */
    init {
        giftBoxIconUrl = jsonObject.optString("gift_box_icon_url")
        badgeExpireSecond = jsonObject.optInt("badge_expire_second")

        val rawNavigationList: JSONArray? = jsonObject.optJSONArray("menu_list")

        // Menus keep the order of the array. The "order" field is stored but never used to sort.
        // Elements that are not JSON objects are skipped.
        rawNavigationList?.let {
            val len = rawNavigationList.length()
            for (i in 0 until len) {
                rawNavigationList.optJSONObject(i)?.let { menuList.add(Menu(it)) }
            }
        }
    }
}
