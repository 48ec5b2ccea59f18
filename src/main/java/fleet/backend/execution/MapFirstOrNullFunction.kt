/*
 * Wraps a function and forwards each call to it unchanged.
 */
package fleet.backend.execution

private class MapFirstOrNullFunction(private val myAction: Function1<Any?, Any?>) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?) : Any? = myAction.invoke(p1)
}
