// Stand-in for Samsung's in-app purchase SDK OperationMode (shrunk name r.e.a.b.a.a.g.a.a_2), not served by Maven Central.
package r.e.a.b.a.a.g.a

enum class a_2 { OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST }
