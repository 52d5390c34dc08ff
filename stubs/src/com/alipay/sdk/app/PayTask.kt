// Stand-in for the Alipay SDK (billing), not Alipay's code: no cashier exists here, so every payment answers
// unpaid (resultStatus 4000). Only a test's own call to PayTask.answerWith may make it answer otherwise.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /** Blocks like the real cashier until an answer is ready. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String>? = answer(orderInfo)

    companion object {
        private val unpaid: (String) -> Map<String, String>? =
            { mapOf("resultStatus" to "4000", "memo" to "Alipay is not available on this device", "result" to "") }

        @Volatile private var answer = unpaid

        /** For tests only: how payV2 answers an order from now on (null: unpaid again). */
        fun answerWith(answer: ((String) -> Map<String, String>?)?) {
            this.answer = answer ?: unpaid
        }
    }
}

/** Stand-in for the SDK's environment switch: it keeps the environment set last. */
object EnvUtils {
    enum class EnvEnum { ONLINE, SANDBOX }

    @Volatile var env = EnvEnum.ONLINE
        private set

    fun setEnv(env: EnvEnum) { this.env = env }
}
