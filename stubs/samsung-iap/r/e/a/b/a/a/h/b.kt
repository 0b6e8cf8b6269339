// Stand-in for Samsung's in-app purchase SDK OnGetOwnedListListener (shrunk name r.e.a.b.a.a.h.b), not served by Maven Central.
package r.e.a.b.a.a.h

import r.e.a.b.a.a.j.c
import r.e.a.b.a.a.j.d

fun interface b {
    fun onGetOwnedProducts(errorVo: c?, ownedList: ArrayList<d>?)
}
