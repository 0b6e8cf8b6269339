/*
 * Checks DataStore against a per-method server after a guest sign-in, using small wrappers (set,
 * get, setListener, reloadMetadata) that turn each listener into a value returned by Game.answer.
 * The refusal test depends on call order: the data_store metadata is changed on the server and
 * then reloaded before get sees the change.
 */
package com.galvivo.datastore

import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.Configuration
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.Game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.Server

/** A signed-in player's values on the server: set, get, all of mine, everyone's of a key; and what is refused. */
@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private val server = Server().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun aPlayersValuesAreKeptAndReadByKey() {
        Game.boot(server.url())
        // The sign-out's result is not checked, so it does not matter whether a session existed
        // after boot.
        Game.signOut()
        val player = Game.signIn(GUEST).second!!
        assertEquals(Code.Success, Game.answer<ResultAPI> { done -> DataStore.set("score", "10", setListener(done)) }.code)
        assertEquals(Code.Success, set(mapOf("score" to "12", "name" to "ace")))
        // The later map set overwrote the single-key value of 10, so get returns "12".
        assertEquals(Code.Success to "12", get("score"))
        assertEquals(Code.Success to mapOf("score" to "12", "name" to "ace"), Game.answer { done ->
            DataStore.getMyData(object : DataStore.DataStoreMyDataListener {
                override fun onDataStoreMyData(result: ResultAPI, myData: MutableMap<String, String>?) = done(result.code to myData)
            })
        })
        // getUsersData keys values by the Long player id, so one signed-in guest yields a single
        // entry.
        assertEquals(Code.Success to mapOf(player.playerId to "12"), Game.answer { done ->
            DataStore.getUsersData("score", object : DataStore.DataStoreUsersDataListener {
                override fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: MutableMap<Long, String?>?) = done(result.code to usersData)
            })
        })
    }

    @Test
    fun unknownKeysSignedOutPlayersAndAppsWithoutTheStoreAreRefused() {
        Game.boot(server.url())
        Game.signOut()
        // Asked before any sign-in, get is refused with DataStoreNeedSignIn.
        assertEquals(Code.DataStoreNeedSignIn, get("score").first)
        Game.signIn(GUEST)
        server.setMetadata("data_store", "0")
        reloadMetadata()
        assertEquals(Code.DataStoreDisabled, get("score").first)
        // The metadata is kept: a change on the server is seen once it is read again.
        server.setMetadata("data_store", "1")
        assertEquals(Code.DataStoreDisabled, get("score").first)
        reloadMetadata()
        // With the store enabled again, a key never set gives DataStoreNotExistKey.
        assertEquals(Code.DataStoreNotExistKey, get("score").first)
        set(mapOf("score" to "1"))
        // Once score exists, the unset key level gives DataStoreNotExistColumn instead.
        assertEquals(Code.DataStoreNotExistColumn, get("level").first)
        assertEquals(Code.DataStoreInvalidParam, get(" ").first)
    }

    /**
     * Returns the string the listener receives, though the callers only need the reload to have
     * finished.
     */
    private fun reloadMetadata() = Game.answer<String> { done ->
        Configuration.getMetaData("data_store", true, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, data: String) = done(data)
        })
    }

    private fun set(data: Map<String, String>) = Game.answer<ResultAPI> { done -> DataStore.set(data, setListener(done)) }.code

    private fun setListener(done: (ResultAPI) -> Unit) = object : DataStore.DataStoreSetListener {
        override fun onDataStoreSet(result: ResultAPI) = done(result)
    }

    private fun get(key: String) = Game.answer<Pair<Code, String>> { done ->
        DataStore.get(key, object : DataStore.DataStoreGetListener {
            override fun onDataStoreGet(result: ResultAPI, data: String) = done(result.code to data)
        })
    }
}
