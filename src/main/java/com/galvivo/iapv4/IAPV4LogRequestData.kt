/*
 * One queued log request: the target URL, the JSON body sent there, and optional revenue data.
 */
package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import java.io.Serializable

data class IAPV4LogRequestData(val url: String, val originalJson: String, val analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?) : Serializable
