// Stand-in for Xiaomi game center SDK's MiAccountInfo (com.xiaomi.gamecenter.sdk.entry), not served by Maven Central.
package com.xiaomi.gamecenter.sdk.entry

class MiAccountInfo(val uid: String)
