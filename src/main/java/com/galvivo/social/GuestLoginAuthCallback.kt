/*
 * Defers guest authentication. Each invoke builds a new auth request from the login parameter's
 * guest UID as it is at that moment.
 */
package com.galvivo.social

import com.galvivo.SocialHive

/**
 * ゲストUIDで SocialHiveImpl.requestGuestAuth() を呼び出すコールバック
 */
class GuestLoginAuthCallback(
    private val guestLoginParam: SocialHive.GuestLoginParam,
    private val listener: SocialHive.AsyncRequestListener
) : () -> Unit {

    override fun invoke() {
        SocialHiveImpl.requestGuestAuth(
            SocialHive.GuestAuthParam(guestLoginParam.guestUid), listener)
    }
}
