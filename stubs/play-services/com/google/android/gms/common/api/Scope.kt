// Stand-in for the Play services Scope: an OAuth scope by its uri.
package com.google.android.gms.common.api

data class Scope(val uri: String)
