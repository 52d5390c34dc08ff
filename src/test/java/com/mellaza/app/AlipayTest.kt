/*
 * Tests the pay method channel of MainActivity under Robolectric, with PayTask answering from a
 * scripted function. Replies come from a background thread, so the tests wait on real time and the
 * main looper before reading them. They check how result codes map to statuses and envelopes. They
 * also check that a pending payment is cancelled when another payment starts, or when the app
 * returns and no answer follows, and what a debuggable build logs about the order.
 */
package com.mellaza.app

import android.content.pm.ApplicationInfo
import android.os.Looper
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class AlipayTest {
    private val channel = "lingguo/alipay_pay"

    @After
    fun unpaidAgain() = PayTask.answerWith(null)

    private fun AppHarness.await(replies: List<List<*>?>): List<*>? {
        // Waits until a reply has arrived, and single() then requires that exactly one did.
        awaitUntil { replies.isNotEmpty() }
        return replies.single()
    }

    /**
     * A success envelope is a one-element list that holds the result map.
     */
    private fun status(reply: List<*>?) = (reply!![0] as Map<*, *>)["status"]

    @Test
    fun payRunsOffTheMainThreadAndMapsTheResult() {
        val app = AppHarness()
        val onMain = mutableListOf<Boolean>()
        val answers = listOf(mapOf("resultStatus" to "9000", "memo" to "ok", "result" to "r"), mapOf("resultStatus" to "6001"),
            mapOf("resultStatus" to "8000"), null)
        val statuses = answers.mapIndexed { index, answer ->
            PayTask.answerWith { onMain += Looper.myLooper() == Looper.getMainLooper(); answer }
            // Only the first call asks for sandbox. The later calls must switch back, as the
            // ONLINE check after the loop shows.
            val reply = app.await(app.send(channel, "pay", mapOf("orderInfo" to "o", "alipaySandbox" to (index == 0))))
            if (index == 0) {
                assertEquals(mapOf("status" to "success", "message" to "ok", "resultStatus" to "9000", "result" to "r"), reply!![0])
                assertEquals(EnvUtils.EnvEnum.SANDBOX, EnvUtils.env)
            }
            status(reply)
        }
        // 9000 maps to success and 6001 to cancelled. Both 8000 and a null result map to failed.
        assertEquals(listOf("success", "cancelled", "failed", "failed"), statuses)
        assertEquals(EnvUtils.EnvEnum.ONLINE, EnvUtils.env)
        assertEquals(listOf(false, false, false, false), onMain)

        PayTask.answerWith { throw IllegalStateException("cashier crashed") }
        // A thrown exception comes back as an error envelope: code sdk_failed, the exception
        // message, and null details.
        assertEquals(listOf("sdk_failed", "cashier crashed", null), app.await(app.send(channel, "pay", mapOf("orderInfo" to "o"))))
        // A blank orderInfo is rejected without waiting for a pay thread, so call gets its reply
        // at once.
        assertEquals("invalid_args", app.call(channel, "pay", mapOf("orderInfo" to " "))!![0])
    }

    @Test
    fun pendingPayIsReplacedOrRecoveredAsCancelled() {
        val app = AppHarness()
        val gates = ConcurrentHashMap<String, LinkedBlockingQueue<Map<String, String>>>()
        // Each order's pay call blocks until answer puts a result into that order's queue, so the
        // test decides when each payment finishes.
        PayTask.answerWith { order -> gates.getOrPut(order) { LinkedBlockingQueue() }.take() }
        val answer = { order: String, status: String -> gates.getOrPut(order) { LinkedBlockingQueue() }.put(mapOf("resultStatus" to status)) }

        val first = app.send(channel, "pay", mapOf("orderInfo" to "a"))
        val second = app.send(channel, "pay", mapOf("orderInfo" to "b"))
        // Starting a second payment answers the first one at once as cancelled, with result code
        // 6001 and an empty result.
        assertEquals(mapOf("status" to "cancelled", "message" to "上一次支付宝支付已中断", "resultStatus" to "6001", "result" to ""), first.single()!![0])
        answer("a", "9000")
        // Gives the background thread time to deliver a's late answer, and the size check then
        // shows that answer was dropped.
        Thread.sleep(100)
        app.idle()
        assertEquals(1, first.size)
        assertTrue(second.isEmpty())
        answer("b", "9000")
        assertEquals("success", status(app.await(second)))

        // With c pending, leaving and returning starts a wait. At 7,999 ms there is still no
        // reply, and at 8,000 ms the payment is reported as cancelled.
        val left = app.send(channel, "pay", mapOf("orderInfo" to "c"))
        app.controller.pause().resume()
        app.idle(7_999)
        assertTrue(left.isEmpty())
        app.idle(1)
        assertEquals("cancelled", status(left.single()))
        // Unblocks the pay thread that is still waiting on c.
        answer("c", "9000")

        val answered = app.send(channel, "pay", mapOf("orderInfo" to "d"))
        app.controller.pause().resume()
        // An answer that comes before the wait ends is sent as success, and the 8,000 ms mark
        // afterwards adds no second reply.
        answer("d", "9000")
        assertEquals("success", status(app.await(answered)))
        app.idle(8_000)
        assertEquals(1, answered.size)
    }

    @Test
    fun debuggableBuildsLogTheParsedOrder() {
        val context = RuntimeEnvironment.getApplication()
        // FLAG_DEBUGGABLE is set before the activity is built, which turns on the order log.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val app = AppHarness()
        // The order contains an empty pair from &&, a malformed escape %zz, a repeated app_id, and
        // a URL-encoded JSON biz_content.
        val order = "app_id=1&&method=a%zz&app_id=2&biz_content=%7B%22subject%22%3A%22S%22%2C%22out_trade_no%22%3A%22T%22%2C%22total_amount%22%3A%221%22%7D"
        assertEquals("failed", status(app.await(app.send(channel, "pay", mapOf("orderInfo" to order)))))
        val logs = ShadowLog.getLogsForTag("AlipayPay").map { it.msg }
        // The log keeps %zz as written, takes the later app_id=2, leaves the absent product_code
        // empty, and reads subject, out_trade_no and total_amount from biz_content.
        assertTrue(logs.toString(), "Alipay order env=ONLINE app_id=2 method=a%zz product_code= subject=S out_trade_no=T total_amount=1" in logs)
        // With no scripted answer, the pay result carries resultStatus 4000, which is why the
        // status is failed.
        assertTrue(logs.toString(), logs.any { it.startsWith("Alipay resultStatus=4000 memo=") })
    }
}
