// Stand-in for the fragment library's operation runner: r_2 applies the operation that H0_2 holds.
package androidx.fragment.app

class H0_2(val operation: Runnable)

class r_2 {
    fun a(op: H0_2) = op.operation.run()
}
