package com.prilerex.hiveprotocol

/**
 * Hex-encoded base URL per server environment. The addresses are not known here, so all four
 * start empty; a setting assigns the vars at run time.
 */
object WithHiveHexUrl {
    var dev: String = ""
    var test: String = ""
    var sandbox: String = ""
    var real: String = ""
}
