package com.galvivo.analytics

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AnalyticsNetwork {
    /**
     * The requests run on a new thread, so the callback is invoked there, not on the caller's
     * thread.
     */
    fun concurrent(playTime: Long, playOutTime: Long, prevLatencyTime: Long, callback: (Response)->Unit){
        val request = CcuRequest(playTime, playOutTime, prevLatencyTime)
        object:Thread(){
            override fun run() {
                //1. Active CCU 요청. 일반 POST 와 동일하게 전송
                var response = Network.sync(request.request)

                //2. 3xx, 4xx, 5xx 에러이거나 timeout 에러일 경우
                val isNeedStandBy : Boolean
                //1) 3xx, 4xx, 5xx
                isNeedStandBy = when (response.httpStatusCode / 100) {
                    // Any 3xx, 4xx or 5xx status triggers the standby path, as does a timeout.
                    3, 4, 5 -> true
                    else -> false
                }
                //2) is timeout
                val isStandbyCcu = response.result.code == Result.Code.Timeout

                // The standby server is tried only once; its response replaces the first one.
                if (isNeedStandBy || isStandbyCcu ) {
                    // put X-Ccu-Active-Status Active (with httpStatusCode or timeout)
                    if (isNeedStandBy) {
                        request.request.header.put("X-Ccu-Active-Status", response.httpStatusCode.toString())
                    }
                    else if(isStandbyCcu){
                        request.request.header.put("X-Ccu-Active-Status", "timeout")
                    }

                    // change domain url to StandByCcu Url
                    request.request.url = UrlManager.StandByCcu.ccu

                    // 패킷 재결성
                    request.setBodyData(HiveTime.getHiveTimeTimestamp().time, prevLatencyTime, true)

                    // StandBy Ccu request
                    response = Network.sync(request.request)
                }
                // Receives the standby response when a retry happened, otherwise the first
                // response.
                callback(response)
            }
        }.start()
    }

    class CcuRequest constructor(var playTime:Long, var playOutTime:Long,var prevLatencyTime:Long){
        val request = Request()
        val dateTime : Long
        val account: HiveLifecycle.HiveAccount
        val appIndex: Long
        val serverId: String
        var serverIdSize: Int
        var prevLatency: Long
        val timestampMillis: Long
        val uid:Long
        var byteBuffer: ByteBuffer
        var bodyByteLength = 0

        init {
            // Whole seconds; on the first request this value also becomes the session id.
            dateTime  = HiveTime.getHiveTime().time / 1000
            account  = HiveLifecycle.account
            appIndex = Configuration.appindex.toLong()
            serverId = Configuration.serverId          //variable size
            serverIdSize = serverId.count()
            prevLatency = prevLatencyTime                   //msec unit.
            timestampMillis = HiveTime.getHiveTimeTimestamp().time
            val vid = account.vid
            // When a vid exists, -1 is sent as userIndex; otherwise the uid is parsed, and a
            // missing or unreadable uid becomes 0.
            uid = if (vid.isNullOrEmpty()) {
                val uid = account.uid
                uid?.toLongOrNull() ?: 0L
            } else {
                0L - 1L
            }

            // Size 0 here; setBodyData replaces this buffer once bodyByteLength is known.
            byteBuffer = ByteBuffer.allocate(bodyByteLength)

            // The session id is shared by all requests and kept until the process ends.
            if(sessionId == 0L){
                //첫 요청의 dateTime 을 세션 아이디로 사용
                sessionId = dateTime
            }

            /**dateTime             : int64, 8byte
             * appIndex             : int64, 8byte
             * vid                  : int64, 8byte
             * did                  : int64, 8byte
             * session              : int64, 8byte
             * playTime             : int64, 8byte
             * server_id_length     : uint8_t, 1byte
             * server_id            : char[n], n byte
             * playoutTime          : int64, 8byte
             * prevLatency          : int64, 8byte
             * timestamp            : int64, 8byte
             * timestamp_standby    : int64, 8byte
             * userIndex            : int64, 8byte
             * ----------------------------------------
             * Total : 89 bytes + n
             */
            bodyByteLength = 8+8+8+8+8+8+1+8+8+8+8+8+serverIdSize
            // Must follow the bodyByteLength assignment, or the buffer would be too small for the
            // fields.
            setBodyData(timestampMillisStandby = 0, prevLatency,false)
            request.url = UrlManager.ActiveCcu.ccu

            //set the header
            request.method = Request.MethodType.POST
            request.contentType = Request.ContentType.OCTET_STREAM
            // For a three-character server id this is 92, matching the body array size.
            request.header.put("Content-Length", bodyByteLength.toString())
            request.body = byteBuffer.array()
            request.connectTimeoutSeconds = 15
            request.readTimeoutSeconds = 15
        }

        fun setBodyData(timestampMillisStandby: Long, preLatency: Long, reloadBody: Boolean) {
            val buffer = ByteBuffer.allocate(bodyByteLength)
            // Every int64 field is sent little-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.putLong(dateTime)
            buffer.putLong(appIndex)
            buffer.putLong(account.vid?.toLongOrNull() ?: 0L)
            buffer.putLong(account.did?.toLongOrNull() ?: 0L)
            buffer.putLong(sessionId)
            buffer.putLong(playTime)
            // The length is written as one byte, so only its low 8 bits are kept.
            buffer.put(serverIdSize.toByte())
            if(serverId.isNotBlank()) buffer.put(serverId.toByteArray())
            buffer.putLong(playOutTime)
            buffer.putLong(preLatency)
            buffer.putLong(timestampMillis)
            buffer.putLong(timestampMillisStandby)
            buffer.putLong(uid)
            byteBuffer = buffer
            // The first build happens before request.body is set in init; later rebuilds must
            // replace the body themselves.
            if(reloadBody) request.body = buffer.array()
        }

        companion object {
            private var sessionId = 0L
        }
    }
}
