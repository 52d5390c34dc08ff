// The start: a stand-in for Android (Robolectric hosts MainActivity), for the Dart side (typed on stdin) and for
// the device's other apps (a package installer, a browser and the WeChat app). Commands: see README, "Start".
package start

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Insets
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.view.WindowInsets
import com.mellaza.app.MainActivity
import com.mellaza.app.wxapi.WXEntryActivity
import com.mellaza.app.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.constants.Build as WxBuild
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystem
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("start.args", args.joinToString(" "))
    val result = JUnitCore().run(Console::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Console {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val args = System.getProperty("start.args").orEmpty().split(' ').filter { it.isNotBlank() }
        // Android reads this flag from the installed manifest; here it is set on the running app's
        // ApplicationInfo before MainActivity is built, so only code that reads it afterwards sees
        // it.
        if ("--debuggable" in args) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val launch = args.firstOrNull { it != "--debuggable" }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        Device.installApp("com.android.packageinstaller", IntentFilter(Intent.ACTION_VIEW).apply {
            addDataType("application/vnd.android.package-archive")
        })
        Device.installApp("com.android.browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataScheme("https") })
        main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val dart = main.get().flutterEngine!!.dartExecutor.dart
        out("engine ${main.get().flutterEngine!!.shellArgs.joinToString(" ")}")
        dart.onMethod = { channel, method, arguments -> out("dart $channel $method ${json(arguments)}"); null }
        settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            try {
                if (!command(line.split(Regex("\\s+"), limit = 4), dart)) out("? $line")
            } catch (error: Exception) {
                out("? $line ($error)")
            }
            settle()
        }
        main.pause().stop().destroy()
        settle()
    }

    private fun command(words: List<String>, dart: io.flutter.embedding.engine.dart.DartSide): Boolean {
        val activity = main.get()
        when (words[0]) {
            "call" -> {
                val (channel, method) = words[1] to words[2]
                val arguments = words.getOrNull(3)?.let { parse(it) }
                (arguments as? Map<*, *>)?.get("appId")?.let { Device.storeWechatSecurityRule(it.toString()) }
                dart.call(channel, method, arguments) { reply ->
                    out("reply $channel $method " + when (reply?.size) {
                        null -> "notImplemented"
                        1 -> "ok ${json(reply[0])}"
                        else -> "error ${reply[0]} ${reply[1]}"
                    })
                }
            }
            "listen" -> dart.listen(words[1]) { out("event ${words[1]} ${json(it)}") }
            "cancel" -> dart.cancel(words[1])
            "intent" -> main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
            "pause" -> main.pause()
            "resume" -> main.resume()
            "leave" -> main.userLeaving().pause()
            "pip" -> {
                val inPip = words[1].toBooleanStrict()
                // Only the shadow's flag and the callback change, and the current configuration is
                // passed; Android would also resize the window and deliver a new configuration.
                org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", inPip)
                activity.onPictureInPictureModeChanged(inPip, activity.resources.configuration)
            }
            "ime" -> {
                val height = words[1].toInt()
                // Only the insets reach the views; no input method opens.
                activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder()
                    .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
                    .setVisible(WindowInsets.Type.ime(), height > 0)
                    .build())
            }
            "thermal" -> shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(words[1].toInt())
            "window" -> activity.window.attributes.let { out("window flags=0x%x softInputMode=0x%x".format(it.flags, it.softInputMode)) }
            "touch" -> path(words[1]).apply { parentFile?.mkdirs(); appendText(words.drop(2).joinToString(" ")) }
            "cat" -> path(words[1]).readLines().forEach { out(it) }
            "ls" -> out(path(words[1]).list()?.sorted()?.joinToString(" ") ?: "(none)")
            "wait" -> repeat((words[1].toLong() / 10).toInt()) { Thread.sleep(10); idle(10) }
            "wechat" -> return Device.wechat(words.drop(1).joinToString(" ").split(Regex("\\s+")))
            else -> return false
        }
        return true
    }

    /** Runs the main looper, prints what the app started and hands MainActivity's own intents to it. */
    private fun settle() {
        idle(0)
        while (true) {
            // Robolectric records started activities without launching them, so no other app's
            // screen runs. Each intent is only printed, and MainActivity's own intents go back to
            // the running instance as a new intent, whatever their flags or launch mode.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().ifEmpty { break }
            started.forEach {
                out("started ${describe(it)}")
                if (it.component?.className == MainActivity::class.java.name) main.newIntent(it)
            }
            idle(0)
        }
    }

    private fun describe(intent: Intent): String {
        val target = intent.component?.flattenToShortString() ?: intent.`package` ?: "-"
        @Suppress("DEPRECATION")
        val inner = (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { " [${describe(it)}]" }.orEmpty()
        return "${intent.action} ${intent.data ?: "-"} ${intent.type ?: "-"} $target$inner"
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun expand(value: String): String = value
        .replace("\$FILES", app.filesDir.path).replace("\$CACHE", app.cacheDir.path)
        .replace("\$EXT", app.getExternalFilesDir(null)!!.path).replace("\$DATA", app.applicationInfo.dataDir)

    private fun path(value: String) = File(expand(value))

    private fun parse(text: String): Any? = plain(JSONTokener(expand(text)).nextValue())

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private fun json(value: Any?): String =
        (if (value is String) JSONObject.quote(value) else JSONObject.wrap(value).toString()).replace("\\/", "/")

    private fun out(line: String) = synchronized(this) { println(line) }
}

/** The device's other apps: a package installer, a browser, and WeChat as the real OpenSDK checks and hears it. */
object Device {
    private val app get() = RuntimeEnvironment.getApplication()
    private const val wechat = "com.tencent.mm"

    /** `install`, or WeChat's reply or request (`auth`, `pay`, `share`, `open`) built by the SDK's own classes. */
    fun wechat(words: List<String>): Boolean {
        val bundle = Bundle()
        val target: Class<out Activity> = when (words[0]) {
            "install" -> {
                val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                    .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
                // Only a package record is made, with no WeChat activity behind it, so requests
                // the SDK sends to WeChat are just recorded and printed by settle.
                shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                    packageName = wechat
                    @Suppress("DEPRECATION")
                    signatures = arrayOf(Signature(signature))
                    applicationInfo = ApplicationInfo().apply {
                        packageName = wechat
                        metaData = Bundle().apply {
                            putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
                            putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", WxBuild.SDK_INT)
                        }
                    }
                })
                installApp(wechat, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("weixin"); addDataScheme("weixinulapi") })
                return true
            }
            "auth" -> WXEntryActivity::class.java.also {
                SendAuth.Resp().apply { errCode = words[1].toInt(); code = words.getOrNull(2); state = words.getOrNull(3) }.toBundle(bundle)
            }
            "pay" -> WXPayEntryActivity::class.java.also { PayResp().apply { errCode = words[1].toInt() }.toBundle(bundle) }
            "share" -> WXEntryActivity::class.java.also { SendMessageToWX.Resp().apply { errCode = words[1].toInt() }.toBundle(bundle) }
            "open" -> WXEntryActivity::class.java.also {
                ShowMessageFromWX.Req().apply { message = WXMediaMessage().apply { messageExt = words.drop(1).joinToString(" ") } }.toBundle(bundle)
            }
            else -> return false
        }
        val content = "weixin://sendresp?appid=wechat"
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        bundle.putString(ConstantsAPI.CONTENT, content)
        bundle.putInt(ConstantsAPI.SDK_VERSION, WxBuild.SDK_INT)
        bundle.putString(ConstantsAPI.APP_PACKAGE, wechat)
        bundle.putByteArray(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.b.a(content, WxBuild.SDK_INT, wechat))
        // The entry activity is built and started directly in this process; on a device WeChat
        // sends it an intent.
        Robolectric.buildActivity(target, Intent().putExtras(bundle)).setup()
        return true
    }

    /** WeChat's server answers the SDK's web-share security check; stored first, so no request goes out. */
    fun storeWechatSecurityRule(appId: String) {
        // The rule's timestamp must lie after 0 and before now on Robolectric's clock, which starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, 2_000 - ShadowSystem.currentTimeMillis())))
        val now = ShadowSystem.currentTimeMillis() / 1000
        val rule = JSONObject().put("security_key_timestamp_second", now - 1).put("security_key_resp", "{\"state\":2}")
        app.getSharedPreferences("__wx_opensdk_sp__", Context.MODE_PRIVATE).edit().putString("security_key_appid_$appId", rule.toString()).commit()
    }

    /**
     * The app is only an activity entry with a filter, so intents resolve to it, but no code of
     * that app exists to answer them.
     */
    fun installApp(packageName: String, filter: IntentFilter) {
        val component = ComponentName(packageName, "$packageName.MainActivity")
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }
}
