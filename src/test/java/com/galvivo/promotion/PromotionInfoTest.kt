/*
 * Checks the data-only Promotion queries (badges, banners, view info, invitation data and the
 * sender) against what the server was seeded with. receive() turns each listener-style call into a
 * blocking one: it hands over a callback that stores the result pair, then waits until that pair
 * is set. Seeding happens before Promo.start, except for the invited sender, which needs the
 * player id known only after sign-in. Start times and windows are counted in seconds from now.
 */
package com.galvivo.promotion

import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionBannerType
import com.galvivo.Promotion.PromotionCampaignType
import com.galvivo.Promotion.PromotionCustomType
import com.galvivo.Promotion.PromotionViewType
import com.galvivo.ResultAPI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

@RunWith(RobolectricTestRunner::class)
class PromotionInfoTest {
    private val server = Server().start()
    private val part = server.promotion()
    /**
     * Unix seconds; badge and banner windows are given as offsets from this value.
     */
    private val now = System.currentTimeMillis() / 1000

    @After
    fun stop() = server.stop()

    /** Calls the API with a listener of two arguments and waits for its answer. */
    private fun <T> receive(call: ((ResultAPI, T?) -> Unit) -> Unit): Pair<ResultAPI, T?> {
        // Written by the callback on whatever thread delivers it, and polled by await.
        var got: Pair<ResultAPI, T?>? = null
        call { result, info -> got = result to info }
        AppProcess.await { got != null }
        // Non-null here, because await returns only after got is set.
        return got!!
    }

    /**
     * Reduces each badge to target/contentsKey/badgeType; an empty contentsKey gives a double
     * slash, as in NEWS//new.
     */
    private fun badges() = receive<ArrayList<Promotion.PromotionBadge>> { done ->
        Promotion.getBadgeInfo(object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) = done(result, badgeInfoList)
        })
    }.second!!.map { "${it.target}/${it.contentsKey}/${it.badgeType}" }

    @Test
    fun aBadgeShowsWhileItsCampaignIsNewAndUnseen() {
        // Of the four badges, only those that started 60 seconds ago are listed. The board badge
        // starts 600 seconds from now, and the notice badge started 7200 seconds ago with a
        // 3600-second span.
        part.addView("news", "", 1).badge("new", now - 60, 3600)
        part.addView("custom_view", "event1", 2).badge("hot", now - 60, 3600)
        part.addView("custom_board", "board1", 3).badge("new", now + 600, 3600)
        part.addView("notice", "", 4).badge("new", now - 7200, 3600)
        Promo.start(server)
        assertEquals(listOf("NEWS//new", "CUSTOMVIEW/event1/hot"), badges())

        // Opening the news counts as seeing its campaign, even when the board has no menus to show.
        Promotion.showPromotion(PromotionViewType.NEWS, true, Promo.Events())
        // Only the NEWS badge is gone; the unseen custom view keeps its own.
        assertEquals(listOf("CUSTOMVIEW/event1/hot"), badges())
    }

    @Test
    fun bannersAndViewInfoCarryWhatTheServerRunsNow() {
        // Banner 12 is a notice and banner 13 ended an hour ago, so the EVENT/GREAT query returns
        // only 11.
        part.addBanner("event", "great", 11, "${server.url()}/img/11", "${server.url()}/event/11", now - 60, now + 3600)
        part.addBanner("notice", "great", 12, "${server.url()}/img/12", "${server.url()}/notice/12", now - 60, now + 3600)
        part.addBanner("event", "great", 13, "${server.url()}/img/13", "${server.url()}/event/13", now - 7200, now - 3600)
        part.addView("custom_board", "board1", 3)
        Promo.start(server)
        val (result, banners) = receive<ArrayList<Promotion.PromotionBanner>> { done ->
            Promotion.getBannerInfo(PromotionCampaignType.EVENT, PromotionBannerType.GREAT, object : Promotion.PromotionBannerInfoListener {
                override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) = done(result, bannerInfoList)
            })
        }
        assertEquals(true, result.isSuccess)
        // Each banner is reduced to its pid and the link it opens.
        assertEquals(listOf("11 ${server.url()}/event/11"), banners!!.map { "${it.pid} ${it.linkUrl}" })

        val (viewResult, views) = receive<ArrayList<Promotion.PromotionViewInfo>> { done ->
            Promotion.getViewInfo(PromotionCustomType.BOARD, "board1", object : Promotion.PromotionViewInfoListener {
                override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) = done(result, viewInfo)
            })
        }
        assertEquals(true, viewResult.isSuccess)
        // The view's url is the server's board page with the view's pid 3 in the query.
        assertEquals("${server.url()}/custom/board?pid=3", views!!.single().url)
        // postString is JSON holding the content key under promotion and the signed-in player's id
        // as vid.
        val post = JSONObject(views.single().postString)
        assertEquals("board1", post.getJSONObject("promotion").getString("content_key"))
        assertEquals(AuthV4.getPlayerInfo()!!.playerId.toString(), post.getString("vid"))

        // No view is registered for key nothing, so the call fails with a server-response error
        // and a null list.
        val (missing, none) = receive<ArrayList<Promotion.PromotionViewInfo>> { done ->
            Promotion.getViewInfo(PromotionCustomType.VIEW, "nothing", object : Promotion.PromotionViewInfoListener {
                override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) = done(result, viewInfo)
            })
        }
        assertEquals(ResultAPI.Code.PromotionServerResponseError, missing.code)
        assertNull(none)
    }

    @Test
    fun theInvitationCarriesThePlayersLinkAndCampaignsAndTheSenderIsKnown() {
        // An invitation message plus JSON for the each-campaigns and stage-campaigns; the stage
        // entry's goal total is 3.
        part.setInvitation("Play with me", """[{"title":"Invite 1","order":1,"item":{"gold":10},"count":0,"limit":5}]""",
            """[{"title":"Invite 3","order":2,"count":1,"goal":{"count":1,"total":3}}]""")
        Promo.start(server)
        val vid = AuthV4.getPlayerInfo()!!.playerId.toString()
        // Needs the player id, so it can only be added after sign-in.
        part.addInvited(vid, "20000000077")
        val (result, data) = receive<Promotion.AppInvitationData> { done ->
            Promotion.getAppInvitationData(object : Promotion.AppInvitationDataListener {
                override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) = done(result, appInvitationData)
            })
        }
        assertEquals(true, result.isSuccess)
        assertEquals("Play with me", data!!.inviteMessage)
        // The common link is the server url followed by /ua/invite/ and the player's vid.
        assertEquals("${server.url()}/ua/invite/$vid", data.inviteCommonLink)
        // qrcode holds the link's bytes, so turning them back into a String gives the link.
        assertEquals(data.inviteCommonLink, String(data.qrcode!!))
        assertEquals(listOf("Invite 1"), data.eachCampaignList.map { it.title })
        assertEquals(3, data.stageCampaignList.single().goalTotal)
        // toJson writes both campaign lists under camelCase keys and keeps their fields.
        val json = data.toJson()
        assertEquals("Invite 1", json.getJSONArray("eachCampaignList").getJSONObject(0).getString("title"))
        assertEquals(3, json.getJSONArray("stageCampaignList").getJSONObject(0).getInt("goalTotal"))

        val (senderResult, sender) = receive<Promotion.AppInvitationSenderInfo> { done ->
            Promotion.getAppInvitationSenderInfo(object : Promotion.AppInvitationSenderInfoListener {
                override fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: Promotion.AppInvitationSenderInfo?) =
                    done(result, appInvitationSenderInfo)
            })
        }
        assertEquals(true, senderResult.isSuccess)
        // The sender is the vid registered for this player above.
        assertEquals("20000000077", sender!!.senderVid)
    }
}
