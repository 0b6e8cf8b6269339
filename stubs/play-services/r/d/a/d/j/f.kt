// Stand-in for the Play services OnSuccessListener (shrunk name r.d.a.d.j.f).
package r.d.a.d.j

fun interface f<T> {
    fun a(result: T)
}
