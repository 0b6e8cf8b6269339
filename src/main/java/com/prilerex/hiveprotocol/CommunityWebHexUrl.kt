/*
 * Keeps hex-digit strings for the dev, test, sandbox and real environments as mutable fields.
 */
package com.prilerex.hiveprotocol

object CommunityWebHexUrl {
    var dev: String =""
    var test: String ="68747470733a2f2f746573742d636f6d6d756e6974792e636f6d3275732e636f6d"
    var sandbox: String =""
    var real: String ="68747470733a2f2f636f6d6d756e6974792e636f6d3275732e636f6d"
}
