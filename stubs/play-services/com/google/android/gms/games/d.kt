// Stand-in for the Play Games GamesClient (shrunk name com.google.android.gms.games.d).
package com.google.android.gms.games

import android.view.View

class d internal constructor() {
    /** The view that hosts Play Games pop-ups. */
    var popupView: View? = null
        private set

    fun a(view: View?) {
        popupView = view
    }
}
