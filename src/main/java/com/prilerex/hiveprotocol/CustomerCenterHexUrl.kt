/*
 * Holds a hex-digit string for each of four environments. The fields are vars on an object, so a
 * change applies to every later reader in the process.
 */
package com.prilerex.hiveprotocol

object CustomerCenterHexUrl {
    var dev: String ="68747470733a2f2f6465762d637573746f6d65722e7170796f752e636e2f696e7175697279"
    var test: String ="68747470733a2f2f746573742d637573746f6d65722e7170796f752e636e2f696e7175697279"
    var sandbox: String ="68747470733a2f2f73616e64626f782d637573746f6d65722e7170796f752e636e2f696e7175697279"
    var real: String ="68747470733a2f2f637573746f6d65722e7170796f752e636e2f696e7175697279"
}
