// Stand-in for the Play services Api descriptor (shrunk name com.google.android.gms.common.api.a).
package com.google.android.gms.common.api

class a<O>(val name: String)
