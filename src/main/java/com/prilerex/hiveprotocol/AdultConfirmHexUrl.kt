/*
 * Holds hex-digit strings for the dev, test, sandbox and real environments.
 * StringUtil.toHexByteArray can turn text in this form back into bytes.
 */
package com.prilerex.hiveprotocol

object AdultConfirmHexUrl {
    var dev: String ="68747470733a2f2f6465762d6164756c742d617574682e636f6d3275732e6e6574"
    var test: String ="68747470733a2f2f746573742d6164756c742d617574682e636f6d3275732e6e6574"
    var sandbox: String ="68747470733a2f2f73616e64626f782d6164756c742d617574682e7170796f752e636e"
    var real: String ="68747470733a2f2f6164756c742d617574682e7170796f752e636e"
}
