// Stand-in for an error-reporting SDK's internal classes that the component and cache code name.
package io.sentry

import providers.Provider

/** A provider of both values. */
class q1(private val a: Provider, private val b: Provider) : Provider {
    override fun get(): Any? = Pair(a.get(), b.get())
}

class u0_2 private constructor() {
    companion object {
        @JvmField
        val d = u0_2()
    }
}

/** A cached entity, parsed from its JSON. */
class e_2(val json: org.json.JSONObject)
