// Stand-in for ONE store IAP API v16 plugin's ProcessType (com.skplanet.dodo), not served by Maven Central.
package com.skplanet.dodo

enum class ProcessType { FOREGROUND_ONLY, BACKGROUND_ONLY, FOREGROUND_IF_NEEDED }
