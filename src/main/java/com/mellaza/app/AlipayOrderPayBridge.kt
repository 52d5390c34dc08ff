/*
 * Runs an Alipay order-string payment for a Flutter method call and answers that call exactly once
 * with a status map or an error. pay checks the input, sets the sandbox or online environment,
 * stores the Flutter result with a fresh sequence number, runs PayTask.payV2 on a background
 * thread and posts the mapped outcome back to the main looper. completePayWithResponse and
 * completePayWithError reply only while the stored sequence still matches, and clearPendingPay
 * bumps that sequence so any later delivery for the same request is dropped. onHostPause and
 * onHostResume let a return to the host with no SDK answer end the call as cancelled after a
 * delay.
 */
package com.mellaza.app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object AlipayOrderPayBridge {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by the compareAndSet in pay and released only by clearPendingPay, so a second pay is
     * refused until the first one is answered.
     */
    private val paying = AtomicBoolean(false)
    private val logTag = "AlipayPay"
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Raised once when a request starts and again when it completes, and callbacks compare it with
     * the value they captured. Example: pay raises it to 1 and the worker captures 1;
     * clearPendingPay makes it 2, so a resume timer still holding 1 does nothing.
     */
    private var pendingPaySequence: Long = 0
    /**
     * Set by onHostPause only while a request is pending, and reset at every start and completion,
     * so a resume counts only after leaving the host during the current request.
     */
    private var pendingPayLeftHost = false
    private const val payResumeRecoveryDelayMillis = 8_000L

    fun pay(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        // A missing argument becomes an empty string, and whitespace is trimmed, so both fail the
        // blank check below.
        val orderInfo = call.argument<String>("orderInfo")?.trim().orEmpty()
        val sandbox = call.argument<Boolean>("alipaySandbox") ?: false

        if (orderInfo.isBlank()) {
            result.error("invalid_args", "支付宝支付参数不完整", null)
            return
        }
        // A leftover pending call is answered as cancelled first; that also clears paying, so the
        // compareAndSet below can succeed.
        if (pendingResult != null) {
            Log.w(logTag, "cancel stale pending Alipay before new request")
            completePayWithResponse(cancelledResponse("上一次支付宝支付已中断"))
        }
        if (!paying.compareAndSet(false, true)) {
            result.error("in_progress", "支付宝支付正在进行中", null)
            return
        }

        val env = if (sandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE
        // Sets the SDK environment globally, before the PayTask is created.
        EnvUtils.setEnv(env)
        logOrderDiagnostics(activity, env, orderInfo)
        pendingResult = result
        pendingPaySequence += 1
        pendingPayLeftHost = false
        val requestSequence = pendingPaySequence

        Thread {
            try {
                // payV2 waits for the payment outcome, so it runs on its own thread rather than
                // the main thread.
                val payResult = PayTask(activity).payV2(orderInfo, true)
                logPayResult(activity, payResult)
                val response = mapResult(payResult)
                // Posting to the main looper keeps every change to the pending fields and every
                // reply to Flutter on one thread.
                mainHandler.post {
                    completePayWithResponse(response, requestSequence)
                }
            } catch (error: Exception) {
                Log.e(logTag, "Alipay pay failed", error)
                mainHandler.post {
                    completePayWithError("sdk_failed", error.message ?: "支付宝支付失败", requestSequence)
                }
            }
        }.start()
    }

    fun onHostPause() {
        if (pendingResult != null) {
            pendingPayLeftHost = true
        }
    }

    // If the host comes back without the SDK delivering a result, treat the payment as cancelled after a delay.
    fun onHostResume() {
        if (pendingResult == null) return
        if (!pendingPayLeftHost) return
        val requestSequence = pendingPaySequence
        // The timer captures the current sequence and rechecks all three conditions when it fires,
        // so an SDK answer arriving within the delay wins and the timer becomes a no-op.
        mainHandler.postDelayed({
            if (
                pendingResult != null &&
                pendingPayLeftHost &&
                pendingPaySequence == requestSequence
            ) {
                Log.w(logTag, "recover pending Alipay after host resumed without result")
                completePayWithResponse(cancelledResponse("用户取消支付宝支付"), requestSequence)
            }
        }, payResumeRecoveryDelayMillis)
    }

    private fun completePayWithResponse(
        response: Map<String, Any?>,
        requestSequence: Long = pendingPaySequence,
    ) {
        val pending = pendingResult
        if (pending == null || pendingPaySequence != requestSequence) {
            Log.w(logTag, "Alipay result dropped: no matching pending Flutter result")
            return
        }
        // State is cleared before replying, so nothing that runs during the reply still sees this
        // request as pending.
        clearPendingPay()
        pending.success(response)
    }

    private fun completePayWithError(
        code: String,
        message: String,
        requestSequence: Long,
    ) {
        val pending = pendingResult
        if (pending == null || pendingPaySequence != requestSequence) {
            Log.w(logTag, "Alipay error dropped: no matching pending Flutter result")
            return
        }
        clearPendingPay()
        pending.error(code, message, null)
    }

    private fun clearPendingPay() {
        pendingResult = null
        pendingPaySequence += 1
        pendingPayLeftHost = false
        paying.set(false)
    }

    private fun mapResult(payResult: Map<String, String>?): Map<String, Any?> {
        // A null map or a missing key gives an empty status, which maps to failed.
        val resultStatus = payResult?.get("resultStatus").orEmpty()
        val message = payResult?.get("memo").orEmpty()
        val status = when (resultStatus) {
            "9000" -> "success"
            "6001" -> "cancelled"
            else -> "failed"
        }
        return mapOf(
            "status" to status,
            "message" to message,
            "resultStatus" to resultStatus,
            "result" to (payResult?.get("result").orEmpty()),
        )
    }

    private fun cancelledResponse(message: String): Map<String, Any?> {
        return mapOf(
            "status" to "cancelled",
            "message" to message,
            "resultStatus" to "6001",
            "result" to "",
        )
    }

    private fun logOrderDiagnostics(
        activity: Activity,
        env: EnvUtils.EnvEnum,
        orderInfo: String,
    ) {
        // Diagnostics are logged only in debuggable builds.
        if (!activity.isDebuggable()) return
        val params = parseQuery(orderInfo)
        val bizContent = params["biz_content"].orEmpty()
        // Empty or non-JSON biz_content gives a null content, so the four fields read from it log
        // as empty strings.
        val content = runCatching { JSONObject(bizContent) }.getOrNull()
        val appId = params["app_id"].orEmpty()
        val method = params["method"].orEmpty()
        val productCode = content?.optString("product_code").orEmpty()
        val subject = content?.optString("subject").orEmpty()
        val outTradeNo = content?.optString("out_trade_no").orEmpty()
        val totalAmount = content?.optString("total_amount").orEmpty()
        Log.i(
            logTag,
            "Alipay order env=$env app_id=$appId method=$method product_code=$productCode subject=$subject out_trade_no=$outTradeNo total_amount=$totalAmount",
        )
    }

    private fun logPayResult(activity: Activity, payResult: Map<String, String>?) {
        if (!activity.isDebuggable()) return
        val resultStatus = payResult?.get("resultStatus").orEmpty()
        val memo = payResult?.get("memo").orEmpty()
        Log.i(logTag, "Alipay resultStatus=$resultStatus memo=$memo")
    }

    private fun Activity.isDebuggable(): Boolean {
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Splits on '&' and only at the first '=' of each part. Example: "a=1&b&c=x%3Dy" gives a to
     * "1", b to "" and c to "x=y". With duplicate keys, toMap keeps the last one.
     */
    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query
            .split("&")
            .mapNotNull { part ->
                if (part.isBlank()) return@mapNotNull null
                val index = part.indexOf('=')
                val key = if (index >= 0) part.substring(0, index) else part
                val value = if (index >= 0) part.substring(index + 1) else ""
                decode(key) to decode(value)
            }
            .toMap()
    }

    private fun decode(value: String): String {
        // If decoding throws, the raw text is kept; URLDecoder also turns '+' into a space.
        return runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
    }
}
