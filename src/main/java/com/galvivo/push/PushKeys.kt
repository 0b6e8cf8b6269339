package com.galvivo.push

/**
 * The names under which the push settings and registration ids are kept in Property.
 */
object PushKeys {
    const val IS_AGREE_NIGHT = "push.is_agree_night"
    const val IS_AGREE_NOTICE = "push.is_agree_notice"
    const val IS_LOCAL_ENABLED_ON_RUNNING = "push.is_local_enabled_on_running"
    const val IS_REMOTE_ENABLED_ON_RUNNING = "push.is_remote_enabled_on_running"
    const val REGID_AMAZON = "push.regid_amazon"
    const val REGID_FACEBOOK = "push.regid_facebook"
    const val REGID_FCM = "push.regid_fcm"
    const val USE_PUSH = "push.use_push"
    const val USE_SOUND = "push.use_sound"
    const val USE_VIB = "push.use_vib"
}
