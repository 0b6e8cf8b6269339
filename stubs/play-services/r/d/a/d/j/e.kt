// Stand-in for the Play services OnFailureListener (shrunk name r.d.a.d.j.e).
package r.d.a.d.j

fun interface e {
    fun a(exception: Exception)
}
