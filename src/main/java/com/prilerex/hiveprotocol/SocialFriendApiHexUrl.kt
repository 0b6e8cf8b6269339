/*
 * Holds four hexadecimal strings as mutable properties, one each for the real, sandbox, test and
 * dev environments.
 */
package com.prilerex.hiveprotocol

object SocialFriendApiHexUrl {
    var real = "68747470733a2f2f667269656e642d6170692e7170796f752e636e"
    var sandbox = "68747470733a2f2f73616e64626f782d667269656e642d6170692e7170796f752e636e"
    var test = "68747470733a2f2f746573742d667269656e642d6170692e7170796f752e636e"
    var dev = "68747470733a2f2f6465762d667269656e642d6170692e7170796f752e636e"
}
