/*
 * Tests behaviour tied to the activity lifecycle and to system events: picture-in-picture on
 * leaving, keyboard metrics, device environment events, debug shell arguments, and plugin
 * registration that must survive link errors. Event streams are read by listening through the Dart
 * side of AppHarness, changing insets, layout or power state, and collecting the maps the platform
 * sends. Order matters in two ways. A stream must be listened to before its events are counted,
 * and system state such as thermal status or audio devices is set before the activity is built.
 */
package com.mellaza.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import android.view.WindowInsets
import com.tencent.effect.tencent_effect_flutter.XmagicProcesserFactory
import com.tencent.live.TXLivePluginManager
import io.flutter.embedding.android.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LifecycleStreamsTest {
    private val pip = "lingguo/live_system_pip"

    @Test
    fun livePipPreparesAndEntersOnLeaving() {
        val app = AppHarness()
        val methods = { app.toDart.filter { it.first == pip }.map { it.second to it.third } }
        // Before any preference is set, leaving sends nothing to Dart.
        app.controller.userLeaving().pause().resume()
        assertEquals(emptyList<Any>(), methods())
        app.call(pip, "setPictureInPicturePreferred", mapOf("enabled" to true))
        // With only enabled set, leaving sends a prepare call, but the activity is not in
        // picture-in-picture afterwards.
        app.controller.userLeaving().pause().resume()
        assertEquals(listOf(false), app.call(pip, "isInPictureInPictureMode"))
        app.call(pip, "setPictureInPicturePreferred", mapOf("enabled" to true, "allowAutoEnter" to false))
        // With allowAutoEnter false, leaving does put the activity into picture-in-picture.
        app.controller.userLeaving().pause()
        assertEquals(listOf(true), app.call(pip, "isInPictureInPictureMode"))
        assertEquals(listOf(true), app.call(pip, "enterPictureInPicture"))
        app.activity.onPictureInPictureModeChanged(false, app.activity.resources.configuration)
        // Expects two prepare calls, one per leave after the preference was set, then the mode
        // change with its new value.
        assertEquals(List(2) { "onPrepareForPictureInPicture" to null } + ("onPictureInPictureModeChanged" to false), methods())

        app.activity.cleanUpFlutterEngine(app.activity.flutterEngine!!)
        app.activity.configureFlutterEngine(app.activity.flutterEngine!!)
        app.controller.resume().userLeaving().pause()
        // After the engine is cleaned up and configured again, leaving sends nothing, so the
        // earlier preference is not kept.
        assertEquals(3, methods().size)
    }

    @Test
    @Config(qualifiers = "440dpi")
    fun keyboardMetricsStreamImeInsetsInLogicalPixels() {
        val app = AppHarness()
        val events = mutableListOf<Map<*, *>>()
        val decor = app.activity.window.decorView
        val ime = { px: Int ->
            decor.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, px))
                .setVisible(WindowInsets.Type.ime(), px > 0).build())
            app.idle()
        }
        val frame = android.graphics.Rect().also { decor.getWindowVisibleDisplayFrame(it) }
        // Lays the decor out taller than the visible frame by gap pixels, so the global-layout
        // fallback sees a gap of that size with no IME insets.
        val layoutGap = { gap: Int ->
            decor.layout(0, 0, decor.width, frame.bottom + gap)
            decor.viewTreeObserver.dispatchOnGlobalLayout()
            app.idle()
        }
        app.dart.listen("lingguo/chat_keyboard_metrics") { events += it as Map<*, *> }
        app.idle()
        layoutGap(60)
        layoutGap(990)
        // Listening sends an initial native 0. A 60 px gap is then reported as 0 and a 990 px gap
        // as 360, both from the fallback.
        assertEquals(listOf(0.0 to "native", 0.0 to "fallback", 360.0 to "fallback"), events.map { it["height"] to it["source"] })
        events.clear()
        ime(990)
        ime(0)
        assertEquals(listOf(360.0, 0.0), events.map { it["height"] })
        assertEquals(listOf(true, false), events.map { it["visible"] })
        // Native IME events carry visibility and progress, and a shown keyboard reports progress
        // 1.0.
        assertEquals(listOf(1.0, "native"), listOf(events[0]["progress"], events[0]["source"]))

        // The fallback stays silent once real IME insets were seen; nothing is sent after cancel.
        layoutGap(990)
        assertEquals(2, events.size)
        app.dart.cancel("lingguo/chat_keyboard_metrics")
        ime(500)
        assertEquals(2, events.size)
    }

    @Test
    fun deviceEnvironmentStreamsThermalAndRouteEvents() {
        val context = RuntimeEnvironment.getApplication()
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
        // The route check below shows that the duplicate wired input collapses to one name, that
        // both lists come out sorted, and that type 999 is named unknown.
        audio.setInputDevices(listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET).map(device))
        audio.setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLE_SPEAKER, 999).map(device))
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        // Set before the activity is built, so the first thermal event reports this status.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        val app = AppHarness()
        assertEquals(listOf(true), app.call("lingguo/device_environment/methods", "isAvailable"))

        val events = mutableListOf<Map<*, *>>()
        val channel = "lingguo/device_environment/events"
        app.dart.listen(channel) { events += it as Map<*, *> }
        val first = power.thermalStatusListeners.single() as PowerManager.OnThermalStatusChangedListener
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // MODERATE is reported as fair, and SEVERE as serious.
        assertEquals(listOf("fair", "serious"), events.filter { it["kind"] == "thermal" }.map { it["level"] })
        val route = events.single { it["reason"] == "initial" }
        assertEquals(listOf("usb", "wired") to listOf("bluetooth", "speaker", "unknown"), route["inputs"] to route["outputs"])
        // Sequence numbers start at 1 and rise by one with each event on the stream.
        assertEquals((1L..events.size).toList(), events.map { it["sequence"] })
        assertTrue(events.all { it["platform"] == "android" })

        events.clear()
        // Listening again restarts the sequence at 1 and sends the current level first.
        app.dart.listen(channel) { events += it as Map<*, *> }
        first.onThermalStatusChanged(PowerManager.THERMAL_STATUS_SHUTDOWN)
        assertEquals(1L to "serious", events[0]["sequence"] to events[0]["level"])
        // The status passed to the first subscription's listener does not show up as a critical
        // event.
        assertTrue(events.none { it["level"] == "critical" })
        app.dart.cancel(channel)
        // Cancelling the stream unregisters the thermal listener.
        assertTrue(power.thermalStatusListeners.isEmpty())
    }

    @Test
    fun debugBuildsAddVmServiceArgsAndAnnounceThePort() {
        val context = RuntimeEnvironment.getApplication()
        // A build without FLAG_DEBUGGABLE passes no shell arguments.
        assertEquals(emptyList<String>(), AppHarness().activity.flutterEngine!!.shellArgs)
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ServerSocket(0).use { vmService ->
            val launch = Intent().putExtra("vm-service-port", vmService.localPort).putExtra("enable-checked-mode", true)
            val app = AppHarness(launch)
            // The two intent extras become their flags, followed by three more flags that
            // debuggable builds add.
            assertEquals(listOf("--vm-service-port=${vmService.localPort}", "--enable-checked-mode", "--disable-service-auth-codes",
                "--enable-dart-profiling", "--verify-entry-points"), app.activity.flutterEngine!!.shellArgs)
            val line = "The Dart VM service is listening on http://127.0.0.1:${vmService.localPort}/"
            val announced = { ShadowLog.getLogsForTag("flutter").count { it.msg == line } }
            // The announcement is logged from another thread, so the test waits on real time
            // first.
            app.awaitUntil { announced() > 0 }
            assertEquals(1, announced())
            app.idle(3_000)
            // Three more seconds of looper time bring three more announcements, four in total.
            assertEquals(4, announced())
        }
    }

    @Test
    fun beautyProcessorIsRegisteredAndLinkageErrorsDoNotStopTheLaunch() {
        // Cleared so that the single-factory check counts only this launch's registration.
        TXLivePluginManager.factories.clear()
        AppHarness()
        assertTrue(TXLivePluginManager.factories.single() is XmagicProcesserFactory)
        TXLivePluginManager.failure = UnsatisfiedLinkError("no libxmagic")
        FlutterActivity.pluginFailure = NoClassDefFoundError("plugin")
        try {
            // A link error from the beauty processor and a class error from plugin registration
            // are each logged, and the launched activity still answers channel calls.
            assertEquals(listOf(null), AppHarness().call("lingguo/diagnostic_log", "log"))
            assertTrue(ShadowLog.getLogsForTag("TencentBeauty").single().throwable is UnsatisfiedLinkError)
            assertTrue(ShadowLog.getLogsForTag("FlutterPlugin").single().throwable is NoClassDefFoundError)
        } finally {
            TXLivePluginManager.failure = null
            FlutterActivity.pluginFailure = null
        }
    }
}
