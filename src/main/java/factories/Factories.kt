package factories

import providers.Provider

/** Provides [x] itself. */
class InstanceFactory(private val x: Any?) : Provider {
    override fun get() = x
}

/** Provides the element at [index] of its input's list. */
class IndexedFactory(private val p: Provider, private val index: Int) : Provider {
    /**
     * Throws ClassCastException when the input is not a List, and IndexOutOfBoundsException when
     * it is too short.
     */
    override fun get() = (p.get() as List<*>)[index]
}
