/*
 * Holds one mutable hexadecimal string for each of the real, sandbox, test and dev environments.
 */
package com.prilerex.hiveprotocol

object SocialOtherApiHexUrl {
    var real = "68747470733a2f2f736f6369616c2d6170692e7170796f752e636e"
    var sandbox = "68747470733a2f2f73616e64626f782d736f6369616c2d6170692e7170796f752e636e"
    var test = "68747470733a2f2f746573742d736f6369616c2d6170692e7170796f752e636e"
    var dev = "68747470733a2f2f6465762d736f6369616c2d6170692e7170796f752e636e"
}
