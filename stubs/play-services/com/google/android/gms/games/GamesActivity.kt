// Stand-in for the Play Games achievements and leaderboards screens that the clients' intents open.
package com.google.android.gms.games

import android.app.Activity
import android.os.Bundle

/**
 * Shows nothing: the player looks and closes the screen, which answers RESULT_OK. Declared in the
 * manifest for the achievements and leaderboards actions.
 */
class GamesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK)
        finish()
    }
}
