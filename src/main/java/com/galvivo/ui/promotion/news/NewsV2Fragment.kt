package com.galvivo.ui.promotion.news

import android.content.Context
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.prilerex.hivecore.Logger

abstract class NewsV2Fragment : Fragment() {

    open fun onBackPressed() {
    }

    lateinit var backPressedCallback: OnBackPressedCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A retained instance is attached to each new activity; move the callback to it.
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
            requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment instance across configuration changes.
        retainInstance = true

        // Created disabled, so back presses go to other handlers until a subclass enables it.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        }

        // requireActivity throws when the fragment is not attached. The callback then stays
        // unregistered.
        try {
            // Tying the callback to the fragment's lifecycle removes it when the fragment is
            // destroyed.
            requireActivity().onBackPressedDispatcher.addCallback(
                this,
                backPressedCallback
            )
        } catch (e: Exception) {
            Logger.w("NewsV2Fragment requireActivity is null \ne: ${e.message}")
        }
    }
}
