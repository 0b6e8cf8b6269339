// Stand-in for the LINE SDK Scope.
package com.linecorp.linesdk

class Scope private constructor(val code: String) {
    companion object {
        @JvmField
        val PROFILE = Scope("profile")
    }
}
