// Stand-in for Samsung's in-app purchase SDK OnConsumePurchasedItemsListener (shrunk name r.e.a.b.a.a.h.a), not served by Maven Central.
package r.e.a.b.a.a.h

import r.e.a.b.a.a.j.b
import r.e.a.b.a.a.j.c

fun interface a {
    fun onConsumePurchasedItems(errorVo: c?, consumeList: ArrayList<b>?)
}
