/*
 * Receives a provider's friend id list, repacks it into comma-joined batches in the shared
 * ObjectRef, then counts down the latch so a waiting thread can read them. An empty list and a
 * failure both call the listener directly, with an empty map or with null. The latch is counted
 * down in every branch. For an empty list the listener runs before the countdown, and on failure
 * it runs after.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class ProviderFriendsCallback(
    private val uids: Ref.ObjectRef<ArrayList<String>>,
    private val listener: AuthV4.AuthV4ProviderFriendsListener,
    private val providerType: AuthV4.ProviderType,
    private val getProviderFriendsListLatch: CountDownLatch
) : AuthV4ProviderAdapter.ProviderFriendsListener {
    override fun onProviderFriendsListener(
        result: ResultAPI,
        providerUserIdList: ArrayList<String>?
    ) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "Result Success........... + " + providerUserIdList?.size)
            // Earlier contents are cleared before the new batches replace the list.
            uids.element.clear()

            if (!providerUserIdList.isNullOrEmpty()) {
                val processingList = ArrayList<String>()

                // Join the ids into comma-separated batches of 100.
                var buffer = StringBuffer()
                var i = 0
                var j = 0
                while (i < providerUserIdList.size) {
                    buffer.append(providerUserIdList[i])

                    // Example: 250 ids give three batches, ids 1-100, 101-200 and 201-250, with no
                    // comma after the 100th, 200th or final id.
                    if ((i + 1) % 100 != 0 && i + 1 != providerUserIdList.size) {
                        buffer.append(",")
                    }
                    LoggerImpl.dL(AuthV4.TAG, " check Buffer " + buffer.toString())

                    if ((i + 1) % 100 == 0 || i + 1 == providerUserIdList.size) {
                        processingList.add(buffer.toString())
                        LoggerImpl.dL(        AuthV4.TAG,
                            " complete uids " + j + " = " + processingList[j]
                        )
                        // After the last id the buffer is not reset, so j stays at the index of
                        // the final batch.
                        if (i + 1 != providerUserIdList.size) {
                            buffer = StringBuffer()
                            j += 1
                        }
                    }

                    i += 1
                }
                // The ObjectRef lets the code that created it read the batches once the latch
                // opens.
                uids.element = processingList
            } else {
                LoggerImpl.i(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.")
                val errorMessage =
                    "[getProviderFriendsList] provider getFriend Friend : 0."
                val result = ResultAPI(
                    ResultAPI.SUCCESS,
                    ResultAPI.Code.Success,
                    errorMessage
                )
                listener.onGetProviderFriendsList(result, providerType, HashMap())
            }
            getProviderFriendsListLatch.countDown()
        } else {
            uids.element.clear()
            getProviderFriendsListLatch.countDown()
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
            val errorMessage = "[getProviderFriendsList] provider getFriend Fail."
            val result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4ResponseFailGetFriendList,
                errorMessage
            )
            listener.onGetProviderFriendsList(result, providerType, null)
        }
    }
}
