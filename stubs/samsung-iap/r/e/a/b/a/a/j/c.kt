// Stand-in for Samsung's in-app purchase SDK ErrorVo (shrunk name r.e.a.b.a.a.j.c), not served by Maven Central.
package r.e.a.b.a.a.j

/**
 * A new ErrorVo carries no error code yet (-1, "").
 */
class c {
    private var errorCode = -1
    private var errorString = ""
    private var extraString: String? = null

    /** setError */
    fun a(errorCode: Int, errorString: String) {
        this.errorCode = errorCode
        this.errorString = errorString
    }

    /** errorString */
    fun a(): String = errorString
    /** errorCode */
    fun b(): Int = errorCode
    /** extraString */
    fun c(): String? = extraString

    override fun toString() = "ErrorVo($errorCode, $errorString)"
}
