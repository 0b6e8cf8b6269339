package com.galvivo.ui.promotion.news

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.prilerex.hivecore.Logger

abstract class NewsV2Fragment : Fragment() {

    open fun onBackPressed() {
    }

    lateinit var backPressedCallback: OnBackPressedCallback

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
            // Tying the callback to the activity's lifecycle removes it when the activity is
            // destroyed.
            requireActivity().onBackPressedDispatcher.addCallback(
                requireActivity(),
                backPressedCallback
            )
        } catch (e: Exception) {
            Logger.w("NewsV2Fragment requireActivity is null \ne: ${e.message}")
        }
    }
}
