// Stand-in for Samsung's in-app purchase SDK OnGetProductsDetailsListener (shrunk name r.e.a.b.a.a.h.c), not served by Maven Central.
package r.e.a.b.a.a.h

import r.e.a.b.a.a.j.c as ErrorVo
import r.e.a.b.a.a.j.e

fun interface c {
    fun onGetProducts(errorVo: ErrorVo?, productList: ArrayList<e>?)
}
