/*
 * Maps each environment (dev, test, sandbox and real) to a hex-digit string stored in a
 * reassignable var.
 */
package com.prilerex.hiveprotocol

object AuthV4HexUrl {
    var dev: String ="68747470733a2f2f6465762d617574682e7170796f752e636e"
    var test: String ="68747470733a2f2f746573742d617574682e7170796f752e636e"
    var sandbox: String ="68747470733a2f2f73616e64626f782d617574682e7170796f752e636e"
    var real: String ="68747470733a2f2f617574682e7170796f752e636e"
}
