/*
 * Registers Google-flavour implementations with the SDK's adapters when onCreate runs. The FCM
 * remote push and the Google Play market provider are installed at once. The auth, social and game
 * provider mappings wait for a lifecycle listener and are applied again when setup finishes and
 * when initialization finishes.
 */
package com.galvivo

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderFacebook
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.base.MarketProviderAdapter
import com.galvivo.game.provider.GameV4ProviderAdapter
import com.galvivo.game.provider.GameV4ProviderGoogle
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.fcm.FCM
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderGoogle
import com.galvivo.standalone.HiveLifecycle

class GoogleInitProvider : HiveCoreInitProvider() {
    override fun onCreate(): Boolean {
        // The listener is registered before the push and market setup below, so the provider
        // mappings wait for lifecycle events while those two are installed right away.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onSetupFinished() {
                getProviderGoogle()
            }

            override fun onInitializeFinished() {
                getProviderGoogle()
            }
        })

        // The FCM instance takes the application context of whatever Configuration.context returns
        // at this moment: the recent activity if one is initialized, otherwise
        // HiveCoreInitProvider.initContext.
        BaseRemotePush.setExtensionRemotePush(PushImpl.RemotePushType.FCM, FCM(Configuration.context.applicationContext, PushImpl.RemotePushType.FCM))

        MarketProviderAdapter.setMarketProvider(MarketProviderAdapter.ProviderType.GOOGLE_PLAY, MarketGooglePlay())

        return false
    }

    /**
     * Maps each GOOGLE provider type to its Google implementation, and the FACEBOOK sign-in that
     * this flavour ships to its own. This runs from both lifecycle callbacks.
     */
    fun getProviderGoogle() {
        AuthV4ProviderAdapter.setExtAuthV4Provider(AuthV4.ProviderType.GOOGLE, AuthV4ProviderGoogle)
        AuthV4ProviderAdapter.setExtAuthV4Provider(AuthV4.ProviderType.FACEBOOK, AuthV4ProviderFacebook)
        SocialV4ProviderAdapter.setExternalSocialV4Provider(SocialV4.ProviderType.GOOGLE, SocialV4ProviderGoogle)
        GameV4ProviderAdapter.setExtGameProvider(GameV4.ProviderType.GOOGLE, GameV4ProviderGoogle)
    }

}
