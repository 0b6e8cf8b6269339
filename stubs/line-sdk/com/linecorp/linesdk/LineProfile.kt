// Stand-in for the LINE SDK LineProfile.
package com.linecorp.linesdk

import android.net.Uri

data class LineProfile(val userId: String, val displayName: String, val pictureUrl: Uri?, val statusMessage: String?)
