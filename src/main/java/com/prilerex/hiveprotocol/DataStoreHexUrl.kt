/*
 * Singleton of four mutable hex-digit strings, one for each environment from dev through real.
 */
package com.prilerex.hiveprotocol

object DataStoreHexUrl {
    var dev: String ="68747470733a2f2f6465762d6764732d6170692e7170796f752e636e"
    var test: String ="68747470733a2f2f746573742d6764732d6170692e7170796f752e636e"
    var sandbox: String ="68747470733a2f2f73616e64626f782d6764732d6170692e7170796f752e636e"
    var real: String ="68747470733a2f2f6764732d6170692e7170796f752e636e"
}
