package com.galvivo

/**
 * Data and listener types of the Google social calls made through social/SocialGoogleImpl.
 */
object SocialGoogle {

    /**
     * The signed-in Google user. The Java implementation writes the fields directly.
     */
    class ProfileGoogle {
        @JvmField var userId: String? = null
        @JvmField var email: String? = null
        @JvmField var displayName: String? = null
        @JvmField var profileImageUrl: String? = null
    }

    fun interface SocialRequestListener {
        /**
         * @param responseData the result as JSON text, or null when there is none.
         */
        fun onComplete(result: ResultAPI, responseData: String?)
    }
}
