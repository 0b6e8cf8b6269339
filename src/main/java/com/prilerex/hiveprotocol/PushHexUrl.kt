/*
 * Keeps one reassignable hexadecimal string for each of the real, sandbox, test and dev
 * environments.
 */
package com.prilerex.hiveprotocol

object PushHexUrl {
    var real = "68747470733a2f2f707573682e7170796f752e636e"
    var sandbox = "68747470733a2f2f73616e64626f782d707573682e7170796f752e636e"
    var test = "68747470733a2f2f746573742d707573682e7170796f752e636e"
    var dev = "68747470733a2f2f6465762d707573682e7170796f752e636e"
}
