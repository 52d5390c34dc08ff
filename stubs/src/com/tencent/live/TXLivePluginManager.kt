// Stand-in for the Tencent live plug-in manager (a renderer plug-in host), not Tencent's code: it keeps what is
// registered with it.
package com.tencent.live

object TXLivePluginManager {
    val factories = java.util.concurrent.CopyOnWriteArrayList<Any>()

    fun register(factory: Any) { factories.add(factory) }
}
