// Stand-in for the Shanyan one-key login SDK (a sign-in service), not its code: it only keeps the IPv6 setting.
package com.chuanglan.shanyan_sdk

class OneKeyLoginManager private constructor() {
    @Volatile var ipv6Enabled: Boolean? = null
        private set

    /** For tests only: what ipv6Enable throws (null: nothing). */
    @Volatile var failure: RuntimeException? = null

    fun ipv6Enable(enable: Boolean) {
        failure?.let { throw it }
        ipv6Enabled = enable
    }

    companion object {
        private val instance = OneKeyLoginManager()

        @JvmStatic fun getInstance(): OneKeyLoginManager = instance
    }
}
