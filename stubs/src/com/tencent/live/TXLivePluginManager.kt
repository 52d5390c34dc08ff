// Stand-in for the Tencent live plug-in manager (a renderer plug-in host), not Tencent's code: it keeps what is
// registered with it.
package com.tencent.live

object TXLivePluginManager {
    val factories = java.util.concurrent.CopyOnWriteArrayList<Any>()

    /** For tests only: what register throws (null: nothing). */
    @Volatile var failure: Throwable? = null

    fun register(factory: Any) {
        failure?.let { throw it }
        factories.add(factory)
    }
}
