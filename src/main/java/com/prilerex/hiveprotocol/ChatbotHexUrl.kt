/*
 * Holds one hex-digit string per environment in reassignable vars on a shared singleton object.
 */
package com.prilerex.hiveprotocol

object ChatbotHexUrl {
    var dev: String =""
    var test: String ="68747470733a2f2f746573742d636861742d63732e7170796f752e636e"
    var sandbox: String ="68747470733a2f2f73616e64626f782d636861742d63732e7170796f752e636e"
    var real: String ="68747470733a2f2f636861742d63732e7170796f752e636e"

}
