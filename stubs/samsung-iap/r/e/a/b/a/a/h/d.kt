// Stand-in for Samsung's in-app purchase SDK OnPaymentListener (shrunk name r.e.a.b.a.a.h.d), not served by Maven Central.
package r.e.a.b.a.a.h

import r.e.a.b.a.a.j.c
import r.e.a.b.a.a.j.f

fun interface d {
    fun onPayment(errorVo: c?, purchaseVo: f?)
}
