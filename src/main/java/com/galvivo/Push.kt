package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.push.PushImpl

// ----------------------------------------------------------------------------------------------------
// Summary	: 원격 푸시 수신 동의와 로컬 푸시 등록을 담당하는 API 클래스
// ----------------------------------------------------------------------------------------------------
object Push {
    val TAG = Push::class.java.simpleName

    /**
     * 원격 푸시 수신 동의 상태를 요청한다.
     */
    fun getRemotePush(listener: RemotePushListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 푸시 수신 동의 상태를 설정한다.
     */
    fun setRemotePush(remotePush: RemotePush, listener: RemotePushListener) {
        LoggerImpl.apiCalledLog(TAG, "remotePush = $remotePush, listener = $listener")
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸시를 등록한다.
     */
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        LoggerImpl.apiCalledLog(TAG, "localPush = $localPush, listener = $listener")
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun unregisterLocalPush(noticeId: Int) {
        LoggerImpl.apiCalledLog(TAG, "noticeId = $noticeId")
        PushImpl.unregisterLocalPush(noticeId)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun unregisterLocalPushes(noticeIds: ArrayList<Int>) {
        LoggerImpl.apiCalledLog(TAG, "noticeIds = $noticeIds")
        PushImpl.unregisterLocalPushes(noticeIds)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun unregisterAllLocalPush() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱 실행 중 푸시 표시 여부를 요청한다.
     */
    fun getForegroundPush(listener: PushSettingListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {
        LoggerImpl.apiCalledLog(TAG, "pushSetting = $pushSetting, listener = $listener")
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface RemotePushListener {
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }

    interface LocalPushListener {
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }

    interface PushSettingListener {
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting?)
    }

    /**
     * 원격 푸시 수신 동의 (공지, 야간)
     */
    class RemotePush(var isAgreeNotice: Boolean = false, var isAgreeNight: Boolean = false) : DataModel()

    /**
     * 앱 실행 중에 원격 푸시, 로컬 푸시를 표시할지 여부
     */
    class PushSetting(
        private var useRemotePushWhileRunning: Boolean,
        private var useLocalPushWhileRunning: Boolean,
    ) : DataModel() {
        fun isRemotePushEnabledWhileRunning(): Boolean = useRemotePushWhileRunning
        fun isLocalPushEnabledWhileRunning(): Boolean = useLocalPushWhileRunning
    }

    /**
     * 로컬 푸시 데이터. after 는 초 단위이고, 같은 noticeID 로 다시 등록하면 앞의 것을 대신한다.
     * Unset text fields stay null and are left out of toJSON.
     */
    class LocalPush : DataModel() {
        var noticeID: Int = 0
        var title: String? = null
        var msg: String? = null
        var bigmsg: String? = null
        var ticker: String? = null
        var type: String? = null
        var icon: String? = null
        var sound: String? = null
        var active: String? = null
        var after: Long = 0
        var broadcastAction: String? = null
        var buckettype: Int = 0
        var bucketsize: Int = 1
        var bigpicture: String? = null
        var icon_color: String? = null
    }
}
