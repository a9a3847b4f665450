package components

import android.view.MenuItem
import core.MenuEntry
import core.MenuModel
import providers.Provider

/** A client that an adapter can wrap. */
class Client

/** Provides the list of its three inputs' values. */
class CompositeFactory(private val a: Provider, private val b: Provider, private val c: Provider) : Provider {
    /**
     * Evaluates all three inputs on every call, in order; wrap it in CachingProvider to compute
     * them once.
     */
    override fun get(): Any? = listOf(a.get(), b.get(), c.get())
}

/** The component that Adapter.build() wires. */
class RuntimeComponent {
    /**
     * JvmField exposes plain fields to Java callers; every one starts null.
     */
    @JvmField var selfInstance: RuntimeComponent? = null
    @JvmField var contextFactory: Provider? = null
    @JvmField var contextProvider: Provider? = null
    @JvmField var pairProvider: Provider? = null
    @JvmField var indexedProvider: Provider? = null
    @JvmField var compositeProvider: Provider? = null
    @JvmField var rootProvider: Provider? = null
}

/** Hover events of a cascading menu. */
interface MenuHoverListener {
    fun postNext(c: MenuModel?, entry: MenuEntry)

    fun cancelPending(menu: MenuModel?, item: MenuItem)
}
