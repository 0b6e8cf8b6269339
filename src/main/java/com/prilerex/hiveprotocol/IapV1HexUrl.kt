/*
 * Keeps four hex-digit strings, one per environment, as vars that can be reassigned.
 */
package com.prilerex.hiveprotocol

object IapV1HexUrl {
    var dev: String ="68747470733a2f2f6465762d732e7170796f752e636e"
    var test: String ="68747470733a2f2f6d6465762e636f6d3275732e6e6574"
    var sandbox: String ="68747470733a2f2f73616e64626f782d732e636f6d3275732e6e6574"
    var real: String ="68747470733a2f2f732e7170796f752e636e"
}
