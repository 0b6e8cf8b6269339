package com.galvivo

/**
 * HIVE_SDK_VERSION is returned by Configuration.getHiveSDKVersion and passed to hivecore when
 * Configuration initializes.
 */
object Const {
    /* Hive tag */
    const val TAG: String = "Hive"

    /* Hive SDK version */
    const val HIVE_SDK_VERSION: String = "4.16.0.3"
}
