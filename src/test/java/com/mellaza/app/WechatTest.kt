/*
 * Drives the app's WeChat login, payment, web-share and launch-link channels from the Dart side
 * through AppHarness, while Device.wechat plays the WeChat app's installs and answers. Each test
 * sends a method call, checks what was started or replied, then feeds a WeChat answer and checks
 * how the pending reply settles. A list returned by send stays empty until the platform replies,
 * so an emptiness check proves a request is still open. The auth and pay tests also pin the timers
 * that cancel an unanswered request after the host is paused and resumed, and launchPayloadRules
 * calls WechatLaunchPayload.parsePath directly.
 */
package com.mellaza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import start.Device
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WechatTest {
    /**
     * Auth and pay share one in-flight slot: while either is pending, a call on the other answers
     * in_progress.
     */
    private val auth = "lingguo/wechat_app_auth"
    private val pay = "lingguo/wechat_pay"
    private val share = "lingguo/wechat_live_share"
    /**
     * A complete pay order; with sign removed, pay answers invalid_args.
     */
    private val order = mapOf("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp", "packageValue" to "Sign=WXPay",
        "nonceStr" to "n", "timeStamp" to "1", "sign" to "s")

    /**
     * Plays the WeChat app: the first word is a command such as install, auth, pay, share or open,
     * and the rest are its arguments.
     */
    private fun wechat(vararg words: String) = Device.wechat(words.toList())

    /**
     * Starts an authorization and returns its pending reply list; a WeChat answer must echo this
     * state to settle it.
     */
    private fun authorize(app: AppHarness, state: String = "s1") = app.send(auth, "authorize", mapOf("appId" to "wx1", "state" to state))

    @Test
    fun loginThroughWechat() {
        val app = AppHarness()
        // Before install, isInstalled is false and authorize answers not_installed; afterwards a
        // blank appId still counts as not installed and an empty one answers not_configured.
        assertEquals(listOf(false), app.call(auth, "isInstalled", mapOf("appId" to "wx1")))
        assertEquals("not_installed", authorize(app).single()!![0])
        wechat("install")
        assertEquals(listOf(true), app.call(auth, "isInstalled", mapOf("appId" to "wx1")))
        assertEquals(listOf(false), app.call(auth, "isInstalled", mapOf("appId" to " ")))
        assertEquals("not_configured", app.call(auth, "authorize", mapOf("appId" to ""))!![0])

        val first = authorize(app)
        // The state given to authorize travels in the extras of the single started intent, read
        // back through SendAuth.Req.
        assertEquals("s1", SendAuth.Req(app.started().single().extras).state)
        // An answer whose state differs from the pending s1 is dropped and the reply stays empty.
        wechat("auth", "0", "CODE1", "other")
        assertTrue(first.isEmpty())
        wechat("auth", "0", "CODE1", "s1")
        // A matching answer replies with code and state; lang and country are null because the
        // answer carries none.
        assertEquals(mapOf("code" to "CODE1", "state" to "s1", "lang" to null, "country" to null), first.single()!![0])

        // WeChat error codes map to reply codes: -2 to cancelled, -4 to auth_denied, -5 to
        // sdk_failed, and 0 without a code or state also to sdk_failed.
        for ((reply, code) in listOf(listOf("-2") to "cancelled", listOf("-4") to "auth_denied", listOf("-5") to "sdk_failed", listOf("0") to "sdk_failed")) {
            val pending = authorize(app)
            wechat("auth", *reply.toTypedArray())
            assertEquals(code, pending.single()!![0])
        }
        // A second authorize cancels the older pending one instead of refusing it, while a pay in
        // between is refused with in_progress.
        val stale = authorize(app)
        assertEquals("in_progress", app.call(pay, "pay", order)!![0])
        val current = authorize(app, "s2")
        assertEquals("cancelled", stale.single()!![0])
        // After pause and resume with no answer, the pending authorization is cancelled at exactly
        // 1,200 ms: at 1,199 it is still empty and one more millisecond settles it.
        app.controller.pause().resume()
        app.idle(1_199)
        assertTrue(current.isEmpty())
        app.idle(1)
        assertEquals("cancelled", current.single()!![0])

        // After a process restart the API is rebuilt from the app ID kept in preferences.
        ReflectionHelpers.setField(WechatAuthBridge, "api", null)
        ReflectionHelpers.setField(WechatAuthBridge, "registeredAppId", null)
        // This auth answer matches no pending request, yet the callback must still rebuild the
        // API, which the WechatAppAuth log line shows.
        wechat("auth", "0", "C", "s")
        assertTrue(ShadowLog.getLogsForTag("WechatAppAuth").any { it.msg == "restore WeChat API for callback" })
    }

    @Test
    fun payThroughWechat() {
        val app = AppHarness()
        wechat("install")
        assertEquals("invalid_args", app.call(pay, "pay", order - "sign")!![0])
        // Each pay is answered at once with errCode 0, -2 and -1, which map to success, cancelled
        // and failed.
        val replies = listOf("0", "-2", "-1").map { errCode -> app.send(pay, "pay", order).also { wechat("pay", errCode) } }
        assertEquals(listOf("success", "cancelled", "failed"), replies.map { (it.single()!![0] as Map<*, *>)["status"] })
        assertEquals(mapOf("status" to "success", "message" to "", "code" to 0), replies[0].single()!![0])

        // As with auth, a second pay cancels the first, and the pending pay makes authorize answer
        // in_progress.
        val stale = app.send(pay, "pay", order)
        val current = app.send(pay, "pay", order)
        assertEquals("cancelled", (stale.single()!![0] as Map<*, *>)["status"])
        assertEquals("in_progress", authorize(app).single()!![0])
        // The pay timeout after pause and resume is 8,000 ms, against auth's 1,200.
        app.controller.pause().resume()
        app.idle(7_999)
        assertTrue(current.isEmpty())
        app.idle(1)
        assertEquals("cancelled", (current.single()!![0] as Map<*, *>)["status"])
    }

    @Test
    fun webShareSendsAScaledThumbnailAndSettlesWhenTheAppIsLeft() {
        val image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free port, which the request reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/t.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            val app = AppHarness()
            val request = mapOf("appId" to "wx1", "title" to "Live", "shareUrl" to "https://app.example/l/1", "target" to "timeline",
                "thumbnailUrl" to "http://127.0.0.1:${server.address.port}/t.png")
            // not_installed is answered before the arguments are looked at.
            assertEquals("not_installed", app.call(share, "shareWebpage", request)!![0])
            wechat("install")
            Device.storeWechatSecurityRule("wx1")
            // moments is not an accepted target and fails as invalid_args.
            assertEquals("invalid_args", app.call(share, "shareWebpage", request + ("target" to "moments"))!![0])
            val replies = app.send(share, "shareWebpage", request)
            // While the first share is still preparing, a second share answers in_progress.
            assertEquals("in_progress", app.call(share, "shareWebpage", request)!![0])
            var started = emptyList<android.content.Intent>()
            // The share intent is started asynchronously, so the test polls until it appears.
            app.awaitUntil { started = app.started(); started.isNotEmpty() }
            val sent = SendMessageToWX.Req(started.single().extras)
            assertEquals(SendMessageToWX.Req.WXSceneTimeline to "Live", sent.scene to sent.message.title)
            val thumb = sent.message.thumbData
            assertTrue(thumb.size <= 32 * 1024)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(thumb, 0, thumb.size, it) }
            // Scaling keeps the 2:1 ratio: the 400 by 200 source becomes 120 by 60.
            assertEquals(120 to 60, bounds.outWidth to bounds.outHeight)
            assertEquals(listOf(0xff, 0xd8), thumb.take(2).map { it.toInt() and 0xff })

            // WeChat's errCode 0 does not settle the share; only pausing the host does, reporting
            // dispatched with completionSource host_paused.
            wechat("share", "0")
            assertTrue(replies.isEmpty())
            app.controller.pause()
            assertEquals(mapOf("status" to "dispatched", "completionSource" to "host_paused"), replies.single()!![0])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun openTagLaunchReachesDartAsALandingLink() {
        val app = AppHarness()
        app.call("lingguo/navigation_deep_link", "getInitialLink")
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("lg://live/room/9?from=wx".toByteArray())
        // Three launches: a valid lg_nav payload, a post_share id with a space, and an lg_nav
        // payload with a trailing =; only the first two produce links.
        listOf("lg_nav:$payload", "post_share:a b", "lg_nav:$payload=").forEach { wechat("open", it) }
        // Each intent WeChat started is delivered back to the activity as a new intent, as a
        // relaunch would be.
        for (started in app.started()) app.controller.newIntent(started)
        assertEquals(listOf("https://app.share-landing.example/share/live/room/9?from=wx", "https://app.share-landing.example/wechat/share/post/a%20b"),
            app.toDart.filter { it.second == "onLink" }.map { it.third })
    }

    @Test
    fun launchPayloadRules() {
        // Wraps a URI in an lg_nav payload encoded as unpadded URL-safe Base64.
        val nav = { uri: String -> WechatLaunchPayload.parsePath("lg_nav:" + Base64.getUrlEncoder().withoutPadding().encodeToString(uri.toByteArray())) }
        assertEquals("/share/live/room/9?from=wx", nav("lg://live/room/9?from=wx"))
        // The scheme matches case-insensitively and the host becomes the first segment under
        // /share.
        assertEquals("/share/home", nav("LG://home"))
        // Rejected: another scheme, an empty host, user info, a port, a fragment and an over-long
        // URI of 2,050 characters.
        listOf("https://live/room", "lg:///path", "lg://u@live/x", "lg://live:80/x", "lg://live/x#f", "lg://live/" + "a".repeat(2_040))
            .forEach { assertNull(it, nav(it)) }
        // These malformed payloads, the empty one and plain text all yield null.
        listOf("QQ==", "QR", "A", "QQ.", "", "_w", "lg://x").forEach { assertNull(it, WechatLaunchPayload.parsePath("lg_nav:$it")) }
        assertNull(WechatLaunchPayload.parsePath("lg_nav:" + Base64.getUrlEncoder().withoutPadding().encodeToString(byteArrayOf(0xc3.toByte(), 0x28))))
        // live_share ids keep their percent-encoding, so %2F stays inside one segment instead of
        // becoming a slash.
        assertEquals("/wechat/share/live/abc%2Fdef", WechatLaunchPayload.parsePath("live_share:abc%2Fdef"))
        // post_share ids read + as a space, drop the leading and trailing ones and re-encode, so
        // +%E4%BD%A0+x+ becomes %E4%BD%A0%20x.
        assertEquals("/wechat/share/post/%E4%BD%A0%20x", WechatLaunchPayload.parsePath("post_share:+%E4%BD%A0+x+"))
        // Blank or badly escaped ids, an over-long post id, an unknown prefix, blank text and null
        // all yield null.
        listOf("live_share:%20", "live_share:%zz", "post_share:" + "a".repeat(3_062), "other:1", " ", null)
            .forEach { assertNull(it, WechatLaunchPayload.parsePath(it)) }
    }
}
