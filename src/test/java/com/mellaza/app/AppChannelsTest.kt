/*
 * Tests the platform channels MainActivity sets up for deep links, window flags, external URLs and
 * files, and login SDK options, calling each channel the way Dart would. Replies are read as
 * envelopes: a one-element list for success, a list whose first item is the error code for
 * failure, and null for a method that is not implemented. Device and the SDK singleton are set
 * within a test to control which apps are installed and how the SDK behaves.
 */
package com.mellaza.app

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.WindowManager.LayoutParams
import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private val update = "lingguo/app_update"

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Links pushed to Dart arrive as onLink calls whose argument is the URL.
     */
    private fun links(app: AppHarness) = app.toDart.filter { it.second == "onLink" }.map { it.third }

    @Test
    fun deepLinksWaitForGetInitialLinkThenArePushed() {
        val app = AppHarness(view("lg://live/room/42"))
        val channel = "lingguo/navigation_deep_link"
        // An intent that arrives before Dart asks replaces the launch link, so getInitialLink
        // returns the later URL.
        app.controller.newIntent(view("https://app.example/early"))
        assertEquals(listOf("https://app.example/early"), app.call(channel, "getInitialLink"))
        // The initial link is handed out once, and the next call gets null.
        assertEquals(listOf(null), app.call(channel, "getInitialLink"))
        listOf(view("https://app.example/post/7"), view("http://app.example/x"), view("https://evil.example/x"),
            Intent(Intent.ACTION_MAIN, Uri.parse("lg://main"))).forEach { app.controller.newIntent(it) }
        // Of these four intents, only the https link on the app's host is pushed. The http link,
        // the other host and the MAIN intent are dropped.
        assertEquals(listOf("https://app.example/post/7"), links(app))

        // After cleanup, links go to the newly configured engine, so none reach the earlier
        // recorded Dart side and its count stays at 1.
        app.activity.cleanUpFlutterEngine(app.activity.flutterEngine!!)
        val engine = FlutterEngine(app.activity, null)
        app.activity.configureFlutterEngine(engine)
        app.controller.newIntent(view("LG://a")).newIntent(view("https://PRE-APP.example/b"))
        assertEquals(1, links(app).size)
        // The new engine's getInitialLink returns the https link sent last, with its capitals kept
        // as written.
        engine.dartExecutor.dart.call(channel, "getInitialLink") { assertEquals(listOf("https://PRE-APP.example/b"), it) }
    }

    @Test
    fun screenProtectionAndKeyboardOverlayChangeTheWindow() {
        val app = AppHarness()
        val window = app.activity.window
        val secure = { window.attributes.flags and LayoutParams.FLAG_SECURE != 0 }
        app.call("lingguo/app_screen_security", "setProtectionEnabled", mapOf("enabled" to true))
        assertTrue(secure())
        app.call("lingguo/app_screen_security", "setProtectionEnabled", mapOf("enabled" to false))
        assertTrue(!secure())
        // Without an enabled argument, the method turns protection on.
        app.call("lingguo/app_screen_security", "setProtectionEnabled")
        assertTrue(secure())

        val overlay = { enabled: Boolean -> app.call("lingguo/soft_input_mode", "setKeyboardOverlayEnabled", mapOf("enabled" to enabled)) }
        window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE or LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        overlay(true)
        // Starting from state-visible plus adjust-resize, turning the overlay on gives 0x34.
        assertEquals(0x34, window.attributes.softInputMode)
        window.setSoftInputMode(0x15)
        // A mode that was set directly stays as it is when the overlay is turned on again.
        overlay(true)
        assertEquals(0x15, window.attributes.softInputMode)
        overlay(false)
        // Turning the overlay off leaves only ADJUST_RESIZE and drops the other bits of 0x15.
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, window.attributes.softInputMode)
    }

    @Test
    fun openExternalUrlTypesByExtensionAndPrefersWechat() {
        val app = AppHarness()
        val open = { url: String -> app.call(update, "openExternalUrl", mapOf("url" to url)) }
        // The extension is matched after the query is stripped and regardless of case, and success
        // replies with a null result.
        assertEquals(listOf(null), open("https://x.example/a.PDF?v=1"))
        open("https://x.example/a.jpeg")
        open("https://x.example/a.pdf#p=2")
        val wrapped = app.started().map { it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! }
        // Each URL starts a chooser that wraps the view intent. A fragment after the extension
        // leaves the type unset.
        assertEquals(listOf("application/pdf", "image/jpeg", null), wrapped.map { it.type })
        // A weixin link fails with wechat_unavailable while the app is absent. The https link in
        // the next check fails with open_url_failed.
        assertEquals("wechat_unavailable", open("weixin://dl/business")!![0])
        assertEquals("open_url_failed", open("https://weixin.qq.com/s/kfid/1")!![0])
        assertEquals("invalid_args", open(" ")!![0])

        // Once the app is marked as installed, its own scheme opens straight in its package as the
        // only started activity.
        Device.wechat(listOf("install"))
        open("weixinulapi://x")
        assertEquals("com.tencent.mm", app.started().single().`package`)
    }

    @Test
    fun installApkAndOpenLocalFileGoThroughTheFileProvider() {
        val app = AppHarness()
        val apk = File(app.activity.filesDir, "update.apk").apply { writeText("apk") }
        val install = { path: String -> app.call(update, "installApk", mapOf("filePath" to path))!![0] }
        // While no activity handles the APK type, installApk fails before starting anything.
        assertEquals("install_unavailable", install(apk.path))
        Device.installApp("installer", IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/vnd.android.package-archive") })
        assertEquals(null, install(apk.path))
        val started = app.started().single()
        // A file under filesDir maps to the files path of the FileProvider authority, and the
        // intent carries a read grant.
        assertEquals("content://com.mellaza.app.app_update_fileprovider/files/update.apk", started.dataString)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A missing file and an empty path get different errors: file_not_found and invalid_args.
        assertEquals("file_not_found", install(apk.path + ".x"))
        assertEquals("invalid_args", install(""))

        val doc = File(app.activity.cacheDir, "d.txt").apply { writeText("d") }
        app.call(update, "openLocalFile", mapOf("filePath" to doc.path))
        val view = app.started().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // A file under cacheDir maps to the cache path, and a local file opens with the wildcard
        // type.
        assertEquals("content://com.mellaza.app.app_update_fileprovider/cache/d.txt" to "*/*", view.dataString to view.type)
        assertEquals("file_not_found", app.call(update, "openLocalFile", mapOf("filePath" to doc.path + "x"))!![0])
    }

    @Test
    fun shanyanOptionsReachTheSdkAndDescribeStorage() {
        val app = AppHarness()
        val channel = "lingguo/shanyan_sdk_options"
        val sdk = OneKeyLoginManager.getInstance()
        app.call(channel, "enableIpv6", mapOf("enable" to false))
        // An enable of false reaches the SDK, and a call with the argument missing turns IPv6 on.
        assertEquals(false, sdk.ipv6Enabled)
        assertEquals(listOf(null), app.call(channel, "enableIpv6"))
        assertEquals(true, sdk.ipv6Enabled)
        // An SDK exception comes back as shanyan_ipv6_failed with its message. The finally clears
        // it so later calls are unaffected.
        sdk.failure = IllegalStateException("no sdk")
        try {
            assertEquals(listOf("shanyan_ipv6_failed", "no sdk", null), app.call(channel, "enableIpv6"))
        } finally {
            sdk.failure = null
        }

        listOf("b", "a").forEach { app.activity.getSharedPreferences(it, 0).edit().putInt("k", 1).commit() }
        listOf("z.db", "m.db").forEach { app.activity.openOrCreateDatabase(it, 0, null).close() }
        val storage = app.call(channel, "describeStorage")!![0] as Map<*, *>
        // Preference files and databases are listed by file name in sorted order, whatever order
        // they were created in.
        assertEquals(listOf("a.xml", "b.xml"), storage["sharedPrefs"])
        assertEquals(listOf("m.db", "z.db"), storage["databases"])
        // On every listed channel, an unknown method gets a null reply rather than an error
        // envelope.
        listOf(channel, update, "lingguo/app_screen_security", "lingguo/soft_input_mode", "lingguo/live_system_pip",
            "lingguo/wechat_app_auth", "lingguo/wechat_pay", "lingguo/wechat_live_share", "lingguo/alipay_pay",
            "lingguo/device_environment/methods").forEach { assertEquals(it, null, app.call(it, "nope")) }
    }
}
