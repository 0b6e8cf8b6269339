package com.galvivo

/**
 * Data and listener types of the Facebook social calls made through social/SocialFacebookImpl.
 * The data fields are plain fields, since the Java implementation writes them directly.
 */
object SocialFacebook {

    /**
     * A Facebook user as reported by getMyProfile (every field) or getFriends (uid only).
     */
    class ProfileFacebook {
        @JvmField var uid: String = ""
        @JvmField var email: String = ""
        @JvmField var username: String = ""
        @JvmField var profileImageUrl: String = ""
    }

    /**
     * The content of a game request or an invitation dialog. With recipients left null the
     * dialog lets the user pick them.
     */
    class SocialFacebookMessage {
        @JvmField var recipients: Array<String>? = null
        @JvmField var data: String? = null
        @JvmField var dialogTitle: String? = null
        @JvmField var message: String? = null
    }

    fun interface ProfileListener {
        /**
         * @param profileList the profiles on success, null on failure.
         */
        fun onProfile(result: ResultAPI, profileList: MutableList<ProfileFacebook>?)
    }

    fun interface SocialRequestListener {
        /**
         * @param response the result as JSON text, or null when the call could not be made.
         */
        fun onComplete(result: ResultAPI, response: String?)
    }

    fun interface SendMessageFacebookListener {
        fun onSendMessageFacebook(result: ResultAPI)
    }

    fun interface ShowInvitationDialogListener {
        /**
         * @param invitedUserList the ids the user sent the invitation to, null unless successful.
         */
        fun onShowInvitationDialog(result: ResultAPI, invitedUserList: List<String>?)
    }

    fun interface PostFacebookListener {
        fun onPostFacebook(result: ResultAPI)
    }
}
