/*
 * Keeps one hex-digit string per environment (dev, test, sandbox and real) as mutable vars that
 * any caller may reassign.
 */
package com.prilerex.hiveprotocol

object ActiveCcuHexUrl {
    var dev: String =""
    var test: String = "68747470733a2f2f746573742d616e616c79746963732d6363752e7170796f752e636e"
    var sandbox: String ="68747470733a2f2f73616e64626f782d616e616c79746963732d6363752e7170796f752e636e"
    var real: String ="68747470733a2f2f616e616c79746963732d6363752e7170796f752e636e"
}
