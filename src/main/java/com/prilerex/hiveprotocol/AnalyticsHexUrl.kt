/*
 * Holds one hex-digit string per environment name on a shared singleton.
 */
package com.prilerex.hiveprotocol

object AnalyticsHexUrl {
    /**
     * dev and test hold the same string, so selecting either environment yields identical bytes.
     */
    var dev: String ="68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
    var test: String ="68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
    var sandbox: String ="68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
    var real: String ="68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d"
}
