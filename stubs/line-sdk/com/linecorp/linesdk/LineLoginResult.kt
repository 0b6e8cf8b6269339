// Stand-in for the LINE SDK LineLoginResult.
package com.linecorp.linesdk

class LineLoginResult internal constructor(
    val responseCode: LineApiResponseCode,
    val lineProfile: LineProfile?,
    val lineCredential: LineCredential?
)
