/*
 * Provides one reassignable hexadecimal string for each of the four environments: real, sandbox,
 * test and dev.
 */
package com.prilerex.hiveprotocol

object SocialFriendWebHexUrl {
    var real = "68747470733a2f2f667269656e642d6875622e7170796f752e636e"
    var sandbox = "68747470733a2f2f73616e64626f782d667269656e642d6875622e7170796f752e636e"
    var test = "68747470733a2f2f746573742d667269656e642d6875622e7170796f752e636e"
    var dev = "68747470733a2f2f6465762d667269656e642d6875622e7170796f752e636e"
}
