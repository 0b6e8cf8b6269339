// Stand-in for the LINE SDK LineAccessToken.
package com.linecorp.linesdk

class LineAccessToken(val tokenString: String, val expiresInMillis: Long, val issuedClientTimeMillis: Long)
