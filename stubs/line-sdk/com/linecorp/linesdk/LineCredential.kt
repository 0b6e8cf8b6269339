// Stand-in for the LINE SDK LineCredential.
package com.linecorp.linesdk

class LineCredential(val accessToken: LineAccessToken, val scopes: List<Scope>)
