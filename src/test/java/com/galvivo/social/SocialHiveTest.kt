/*
 * Drives SocialHive calls as a hub game would, against one Server the companion shares and stops
 * after the class. On first use in a method, the lazy activity boots the game and initializes Auth
 * v1. member logs an id in through Hub and returns its uid. Each login makes that id the current
 * member, so later calls act for whoever logged in last. profiles and json turn the listener-based
 * calls into return values.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.AsyncRequestListener
import com.galvivo.SocialHive.MessageContent
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.auth.V1
import com.galvivo.authv4.Game
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/**
 * The SocialHive jobs of a game on the social hub: it initializes Auth v1, its members log in on the hub's
 * login page, then use the hub's profiles, friends, messages, save data and guests; and the picture picker. The
 * methods share one server; each logs its own members in.
 */
@RunWith(RobolectricTestRunner::class)
class SocialHiveTest {
    companion object {
        private val server = Server().start()

        @JvmStatic
        @AfterClass
        fun stop() = server.stop()
    }

    /**
     * Pairs the result with the profile list, which may be null.
     */
    private fun profiles(call: (ProfileListener) -> Unit) = Game.answer<Pair<ResultAPI, List<ProfileHive>?>> { done ->
        call(object : ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?) = done(result to profileList)
        })
    }

    /**
     * The call's own return value must be 0, or check throws before any answer is awaited. Calls
     * that return nothing are given a lambda that returns 0 itself.
     */
    private fun json(call: (AsyncRequestListener) -> Int) = Game.answer<Pair<ResultAPI, JSONObject?>> { done ->
        check(call(object : AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
        }) == 0)
    }

    /** The game, started once per method: the engine's view takes only a few starts per process. */
    private val activity by lazy { Hub.start(server) }

    /** Logs id in and returns its uid. */
    private fun member(id: String): String = Hub.login(activity, server, id).getString("uid")

    @Test
    fun aMemberLogsInOnTheHubThenReadsAndChangesItsProfile() {
        // bob logs in first, then alice, so alice is the current member that getMyProfile answers
        // for.
        val bob = member("bob")
        val alice = member("alice")
        val (result, me) = profiles { SocialHive.getMyProfile(it) }
        assertTrue(result.toString(), result.isSuccess)
        // single() also checks that the list holds exactly one profile.
        assertEquals(alice to "alice", me!!.single().uid to me.single().userName)

        // The comment set here is what getMyProfileEx returns next.
        assertTrue(profiles { SocialHive.setMyProfile("gone fishing", it) }.first.isSuccess)
        val (_, ex) = profiles { SocialHive.getMyProfileEx(it) }
        assertEquals("gone fishing", ex!!.single().comment)
        // Looks bob up by the uid his login reported.
        val (_, others) = profiles { SocialHive.usersInfoWithUidList(arrayOf(bob), it) }
        assertEquals("bob", others!!.single().userName)
    }

    @Test
    fun aFriendRequestAskedBackMakesFriendsAndARejectedOneIsGone() {
        // carol and dave log in so their uids exist. Then dave, the current member, sends carol a
        // request, and erin does after him.
        val carol = member("carol")
        val dave = member("dave")
        json { SocialHive.friendsRequest(SocialHive.FriendsRequestParam(carol, true), it) }
        member("erin")
        json { SocialHive.friendsRequest(SocialHive.FriendsRequestParam(carol, true), it) }
        // carol logs in again to read what she received. The senders come back in the order they
        // asked: dave, then erin.
        member("carol")
        val (_, received) = json { SocialHive.friendsReceiveList(SocialHive.FriendsReceiveListParam(5), it) }
        val senders = received!!.getJSONArray("friend_list").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }
        assertEquals(listOf("dave", "erin"), senders)

        // Asking dave back turns his pending request into a friendship.
        assertTrue(json { SocialHive.friendsRequest(SocialHive.FriendsRequestParam(dave, true), it) }.first.isSuccess)
        // Index 1 is erin, as the order assertion above established.
        val erinUid = received.getJSONArray("friend_list").getJSONObject(1).getString("uid")
        assertTrue(json { SocialHive.friendsRejectRequest(SocialHive.FriendsRejectRequestParam(erinUid), it) }.first.isSuccess)
        // The received list is now empty: dave's request was answered and erin's rejected.
        assertEquals(0, json { SocialHive.friendsReceiveList(SocialHive.FriendsReceiveListParam(5), it) }.second!!.getJSONArray("friend_list").length())
        val (result, friends) = profiles { SocialHive.getFriends(SocialHive.FriendType.IN_GAME, it) }
        assertTrue(result.toString(), result.isSuccess)
        // Only dave is an in-game friend.
        assertEquals(dave, friends!!.single().uid)
        // getVid gave the friend the vid of its Auth v1 account.
        assertTrue(friends.single().vid!!.isNotBlank())
    }

    @Test
    fun messagesAndInvitationsReachTheirReceiverAndCountOnItsBadge() {
        val frank = member("frank")
        // gina logs in last, so she is the sender of both.
        member("gina")
        val (sent, reply) = Game.answer<Pair<ResultAPI, JSONObject?>> { done ->
            SocialHive.sendMessageEx(MessageContent("", frank, "hello", "", "", false), object : SocialHive.SendMessageListenerEx {
                override fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
            })
        }
        assertTrue(sent.toString(), sent.isSuccess)
        assertEquals(frank, reply!!.getString("uid"))
        val invited = Game.answer<ResultAPI> { done ->
            SocialHive.sendInvitationMessage(MessageContent("", frank, "join me", "", "", false), object : SocialHive.SendMessageListener {
                override fun onSendMessage(result: ResultAPI) = done(result)
            })
        }
        assertTrue(invited.toString(), invited.isSuccess)

        // Logging frank in switches to the receiver.
        member("frank")
        val badge = Game.answer<SocialHive.SocialBadge?> { done ->
            SocialHive.getBadgeInfo(object : SocialHive.SocialBadgeListener {
                override fun onSocialBadge(result: ResultAPI, badge: SocialHive.SocialBadge?) = done(badge)
            })
        }
        // The message and the invitation both count on the badge: 1 + 1 = 2.
        assertEquals(2, badge!!.messageCount)
        val invitations = json { SocialHive.getInvitations(SocialHive.GetFriendsParam(10), it) }.second!!.getJSONArray("messages")
        assertEquals("join me", invitations.getJSONObject(0).getString("text"))
        // messages_count is 1, one less than the badge's 2: only one of the two items counts here.
        assertEquals(1, json { SocialHive.messageNotiCount(it) }.second!!.getJSONObject("data").getInt("messages_count"))
    }

    @Test
    fun saveDataIsKeptPerMemberUntilDeleted() {
        // hank's data is stored under his own login.
        member("hank")
        assertTrue(json { SocialHive.uploadSaveData(SocialHive.UploadSaveDataParam("level=7", "h7"), it) }.first.isSuccess)
        val (result, data) = json { SocialHive.downloadSaveData(it) }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("level=7", data!!.getString("data"))
        assertTrue(json { SocialHive.deleteSaveData(it) }.first.isSuccess)
        // Once deleted, downloading fails rather than answering with empty data.
        assertFalse(json { SocialHive.downloadSaveData(it) }.first.isSuccess)
    }

    @Test
    fun aGuestMadeWithTheHubsKeyLogsInForTheMember() {
        member("iris")
        // The guest is created while iris is the current member.
        val (created, guest) = json { SocialHive.guestCreate(it) }
        assertTrue(created.toString(), created.isSuccess)
        val guestUid = guest!!.getString("guest_uid")
        val (auth, login) = json { SocialHive.guestAuth(SocialHive.GuestAuthParam(guestUid), it) }
        assertTrue(auth.toString(), auth.isSuccess)
        assertEquals(guestUid, login!!.getString("guest_uid"))
        // The game's own guest login, with a key it asked for.
        val key = json { SocialHive.guestKey(guestUid, it) }.second!!
        // guestLogin returns nothing, so the lambda returns 0 to satisfy json's check.
        val (loggedIn, guestLogin) = json { listener ->
            SocialHive.guestLogin(SocialHive.GuestLoginParam(guestUid, key.getString("signature"), key.getString("public_key")), listener)
            0
        }
        assertTrue(loggedIn.toString(), loggedIn.isSuccess)
        assertEquals(guestUid, guestLogin!!.getString("guest_uid"))
        val status = json { SocialHive.guestStatusSaveData(SocialHive.GuestStatusSaveDataParam(guestUid), it) }.second!!
        // A new guest has no save data.
        assertFalse(status.getBoolean("has_savedata"))
        // A key that is not one of the guest's is refused.
        assertFalse(json { SocialHive.guestAuth(SocialHive.GuestAuthParam("1"), it) }.first.isSuccess)
        // With no member logged in, the guest logs in on its own.
        assertTrue(V1.logout().isSuccess)
        // A fresh key is asked for after logout rather than reusing the first one.
        val again = json { SocialHive.guestKey(guestUid, it) }.second!!
        val (alone, guestAlone) = json { listener ->
            SocialHive.guestLogin(SocialHive.GuestLoginParam(guestUid, again.getString("signature"), again.getString("public_key")), listener)
            0
        }
        assertTrue(alone.toString(), alone.isSuccess)
        assertEquals(guestUid, guestAlone!!.getString("guest_uid"))
    }

    @Test
    fun aPictureChosenInTheGalleryComesBackAsBase64() {
        // Reading activity boots the game before the picker is asked for.
        val game = activity
        var picked: Pair<ResultAPI, String?>? = null
        // Hub.pickPicture answers with a 40x20 PNG, so scaling its long side to 10 gives a width
        // of 10.
        HivePicture.getPictureFromGallery(10, "PNG", 100, object : HivePicture.HivePictureResultListener {
            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) { picked = result to base64encodeString }
        })
        Hub.pickPicture(game)
        // The listener answers only after the gallery result comes back, so the test polls for it.
        AppProcess.await { picked != null }
        assertTrue(picked!!.first.toString(), picked!!.first.isSuccess)
        // The long side was scaled down to 10.
        val bytes = android.util.Base64.decode(picked!!.second, android.util.Base64.DEFAULT)
        assertEquals(10, android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }
}
