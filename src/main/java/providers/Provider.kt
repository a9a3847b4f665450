package providers

fun interface Provider {
    fun get(): Any?
}

/** Computes its input's value once, then gives that same value. */
class CachingProvider private constructor(private val input: Provider) : Provider {
    /**
     * lazy is synchronized by default, so concurrent first calls still compute the input once.
     */
    private val value by lazy { input.get() }

    override fun get() = value

    companion object {
        fun of(p: Provider): Provider = CachingProvider(p)
    }
}
