/*
 * Hosts the Flutter engine in one activity and connects Dart to native Android work through named
 * method channels, all registered in configureFlutterEngine: deep-link delivery, screen-capture
 * protection, external URLs and local files, APK install, a diagnostic log file, soft-input mode,
 * picture-in-picture, Shanyan SDK options, and calls forwarded to WechatAuthBridge and
 * AlipayOrderPayBridge. Incoming VIEW intents are filtered into a single pending link, which Dart
 * pulls with getInitialLink; after that pull, later links are pushed to Dart at once.
 * Picture-in-picture choices sent from Dart are kept in fields that the leave-hint and mode-change
 * callbacks read. In debuggable builds it adds VM service shell arguments and logs the service
 * address for the Flutter tool. cleanUpFlutterEngine drops the channel references, PiP choices and
 * bridges that configureFlutterEngine set up.
 */
package com.mellaza.app

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.WindowManager

import androidx.core.content.FileProvider

import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.tencent.effect.tencent_effect_flutter.XmagicProcesserFactory
import com.tencent.live.TXLivePluginManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * Channel names must match the names the Dart side uses exactly, or its calls get no
         * handler on this side.
         */
        private const val navigationDeepLinkChannel = "lingguo/navigation_deep_link"
        private const val screenSecurityChannel = "lingguo/app_screen_security"
        private const val appUpdateChannel = "lingguo/app_update"
        private const val diagnosticLogChannel = "lingguo/diagnostic_log"
        private const val softInputModeChannel = "lingguo/soft_input_mode"
        private const val liveSystemPipChannel = "lingguo/live_system_pip"
        private const val liveSystemPipTag = "LiveSystemPip"
        private const val shanyanSdkOptionsChannel = "lingguo/shanyan_sdk_options"
        private const val wechatAppAuthChannel = "lingguo/wechat_app_auth"
        private const val wechatPayChannel = "lingguo/wechat_pay"
        private const val wechatLiveShareChannel = "lingguo/wechat_live_share"  // 微信网页分享
        private const val alipayPayChannel = "lingguo/alipay_pay"
        private const val appUpdateTag = "AppUpdate"
        private const val diagnosticLogFallbackTag = "AppDiag"
        private const val flutterPluginTag = "FlutterPlugin"
        private const val tencentBeautyTag = "TencentBeauty"
        private const val flutterToolLogTag = "flutter"
        private const val diagnosticLogFileName = "one_click_login.log"
        /**
         * VM service port used when neither the shell args nor the launch intent supplies one.
         */
        private const val defaultDebugVmServicePort = 8181
        private const val debugVmServiceProbeIntervalMillis = 250L
        /**
         * The probe thread gives up waiting after 15 s; each single connect attempt waits at most
         * 200 ms.
         */
        private const val debugVmServiceProbeTimeoutMillis = 15_000L
        private const val debugVmServiceConnectTimeoutMillis = 200
        /**
         * The same VM service line is logged four times, at 0, 0.5, 1.5 and 3 s after the port is
         * found or the wait ends.
         */
        private val debugVmServiceAnnouncementDelays = longArrayOf(0L, 500L, 1_500L, 3_000L)

        /**
         * Hosts compared against the lowercased host of https VIEW links; only exact matches pass,
         * so a subdomain such as x.app.example is rejected.
         */
        private val trustedNavigationHosts = setOf(
            "dev-app.example",
            "pre-app.example",
            "app.example",
            "app.share-landing.example",
        )
    }

    /**
     * Set in configureFlutterEngine and nulled in cleanUpFlutterEngine, so pushes made while no
     * engine is attached do nothing.
     */
    private var navigationChannel: MethodChannel? = null
    /**
     * Holds at most one link; a newer accepted link overwrites an older one that Dart has not yet
     * read.
     */
    private var pendingNavigationLink: String? = null
    /**
     * Becomes true only when Dart calls getInitialLink; until then onNewIntent leaves links
     * pending instead of pushing them.
     */
    private var navigationBridgeReady = false
    private var chatKeyboardMetricsBridge: ChatKeyboardMetricsBridge? = null
    private var deviceEnvironmentBridge: LiveDeviceEnvironmentBridge? = null
    private var livePipChannel: MethodChannel? = null
    /**
     * Whether Dart wants picture-in-picture; read by onUserLeaveHint and when building the PiP
     * params.
     */
    private var livePipPreferred = false
    /**
     * Auto-enter is only applied on API 31+ and only when livePipPreferred is also true.
     */
    private var livePipAllowAutoEnter = false
    private var keyboardOverlaySoftInputEnabled = false
    /**
     * Soft-input mode the window had at onCreate; restored when the keyboard overlay is turned
     * off.
     */
    private var defaultSoftInputMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the engine's getInitialLink handler can be reached, since both run on the
        // main thread and onCreate finishes first, so a launch link is already pending when Dart
        // asks.
        captureNavigationLink(intent)
        // Read after super.onCreate so it reflects the window's initial mode before any overlay
        // change.
        defaultSoftInputMode = window.attributes.softInputMode
        registerTencentBeautyProcessorSafely()
        announceDebugVmServiceForFlutterTool()
    }

    override fun onPause() {
        super.onPause()

        // Forwards host lifecycle to the two bridges, which are called by object name rather than
        // through an engine-scoped instance.
        WechatAuthBridge.onHostPause()
        AlipayOrderPayBridge.onHostPause()
    }

    override fun onResume() {
        super.onResume()

        WechatAuthBridge.onHostResume()
        AlipayOrderPayBridge.onHostResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the activity's intent so later reads of intent, such as
        // resolveDebugVmServicePort, see this one.
        setIntent(intent)

        // Pushes only when this intent was accepted and Dart has already pulled the initial link;
        // otherwise the link stays pending for the next getInitialLink call.
        if (captureNavigationLink(intent) && navigationBridgeReady) {
            pendingNavigationLink?.let { link ->
                navigationChannel?.invokeMethod("onLink", link)
                pendingNavigationLink = null
            }
        }
        // Each new intent starts another probe thread, so a relaunch with a different
        // vm-service-port extra is announced too.
        announceDebugVmServiceForFlutterTool()
    }

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val shellArgs = super.getFlutterShellArgs()
        if (isDebuggableApp()) {
            // debug 包补齐 VM Service 相关启动参数。
            val currentArgs = shellArgs.toArray()
            // Prefix match, so an existing value such as --vm-service-port=9000 keeps the default
            // 8181 from being added.
            if (!hasShellArg(currentArgs, "--vm-service-port=")) {
                shellArgs.add("--vm-service-port=$defaultDebugVmServicePort")
            }
            if (!hasShellArg(currentArgs, "--disable-service-auth-codes")) {
                shellArgs.add("--disable-service-auth-codes")
            }
            addShellArgIfAbsent(shellArgs, currentArgs, "--enable-dart-profiling")
            addShellArgIfAbsent(shellArgs, currentArgs, "--enable-checked-mode")
            addShellArgIfAbsent(shellArgs, currentArgs, "--verify-entry-points")
        }
        return shellArgs
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // A LinkageError during plugin registration is logged and swallowed so the native channels
        // below still get registered.
        try {
            super.configureFlutterEngine(flutterEngine)
        } catch (error: LinkageError) {
            Log.e(flutterPluginTag, "Flutter plugin registration failed with linkage error; app launch will continue", error)
        }

        // Any bridge left from an earlier engine is disposed before being replaced, so at most one
        // of each is held.
        chatKeyboardMetricsBridge?.dispose()
        chatKeyboardMetricsBridge = ChatKeyboardMetricsBridge(
            activity = this,
            messenger = flutterEngine.dartExecutor.binaryMessenger,
        )
        deviceEnvironmentBridge?.dispose()
        deviceEnvironmentBridge = LiveDeviceEnvironmentBridge(
            this,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            navigationDeepLinkChannel,
        )
        // getInitialLink marks the bridge ready, returns the pending link (null when none) and
        // clears it, so a link is delivered once.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInitialLink" -> {
                    navigationBridgeReady = true
                    val initialLink = pendingNavigationLink
                    result.success(initialLink)
                    pendingNavigationLink = null
                }

                else -> result.notImplemented()
            }
        }
        navigationChannel = channel

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            screenSecurityChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setProtectionEnabled" -> {
                    // A missing argument turns protection on.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    setProtectionEnabled(enabled)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            appUpdateChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openExternalUrl" -> {
                    val url = call.argument<String>("url")
                    // Null, empty and whitespace-only URLs are rejected with invalid_args before
                    // any intent is built.
                    if (url.isNullOrBlank()) {
                        result.error("invalid_args", "url 不能为空", null)
                    } else {
                        openExternalUrl(url, result)
                    }
                }

                "installApk" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath.isNullOrBlank()) {
                        result.error("invalid_args", "filePath 不能为空", null)
                    } else {
                        installApk(filePath, result)
                    }
                }

                "openLocalFile" -> {
                    val filePath = call.argument<String>("filePath")
                    // With no mimeType argument the file is offered under the wildcard type.
                    val mimeType = call.argument<String>("mimeType") ?: "*/*"
                    if (filePath.isNullOrBlank()) {
                        result.error("invalid_args", "filePath 不能为空", null)
                    } else {
                        openLocalFile(filePath, mimeType, result)
                    }
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            diagnosticLogChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "log" -> {
                    // Blank or missing tag falls back to AppDiag and a blank message to "-", so a
                    // call with neither logs "AppDiag -" to logcat and the file.
                    val tag = call.argument<String>("tag")?.takeIf { value -> value.isNotBlank() }
                        ?: diagnosticLogFallbackTag
                    val message = call.argument<String>("message")?.takeIf { value -> value.isNotBlank() }
                        ?: "-"
                    Log.w(tag, message)
                    writeDiagnosticLog("$tag $message")
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            softInputModeChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setKeyboardOverlayEnabled" -> {
                    // A missing argument turns the overlay mode off.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    setKeyboardOverlaySoftInputEnabled(enabled)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }

        val livePipMethodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            liveSystemPipChannel,
        )
        livePipMethodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isInPictureInPictureMode" -> result.success(isInPictureInPictureMode)

                "enterPictureInPicture" -> result.success(enterLivePictureInPicture())

                "setPictureInPicturePreferred" -> {
                    // allowAutoEnter defaults to the enabled value, so sending only enabled=true
                    // also turns on auto-enter.
                    livePipPreferred = call.argument<Boolean>("enabled") ?: false
                    livePipAllowAutoEnter = call.argument<Boolean>("allowAutoEnter") ?: livePipPreferred
                    // Pushes the new params to the system right away so API 31+ auto-enter
                    // reflects this choice before the user leaves.
                    applyLivePipParams(livePipPreferred)
                    Log.i(
                        liveSystemPipTag,
                        "setPreferred enabled=$livePipPreferred allowAutoEnter=$livePipAllowAutoEnter",
                    )
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
        livePipChannel = livePipMethodChannel

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            shanyanSdkOptionsChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "enableIpv6" -> {
                    // A missing argument enables IPv6.
                    val enable = call.argument<Boolean>("enable") ?: true
                    enableShanyanIpv6(enable, result)
                }

                "describeStorage" -> result.success(describeShanyanStorage())

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            wechatAppAuthChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "isInstalled" -> WechatAuthBridge.isInstalled(this, call, result)
                "authorize" -> WechatAuthBridge.authorize(this, call, result)
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            wechatPayChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "pay" -> WechatAuthBridge.pay(this, call, result)
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            wechatLiveShareChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "shareWebpage" -> WechatAuthBridge.shareWebpage(this, call, result)
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            alipayPayChannel,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "pay" -> AlipayOrderPayBridge.pay(this, call, result)
                else -> result.notImplemented()
            }
        }
    }

    private fun setProtectionEnabled(enabled: Boolean) {
        // Window flags are changed on the UI thread; FLAG_SECURE keeps the window out of
        // screenshots and non-secure displays.
        runOnUiThread {
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    /**
     * Returns false below API 26 or on failure, and true without another request when already in
     * PiP; otherwise the result of the system request.
     */
    private fun enterLivePictureInPicture(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        if (isInPictureInPictureMode) {
            return true
        }
        return try {
            // Params are set on the activity before entering, so the stored params match the ones
            // used for this entry.
            applyLivePipParams(livePipPreferred)
            enterPictureInPictureMode(buildLivePipParams(livePipPreferred))
        } catch (exception: Exception) {
            Log.w(liveSystemPipTag, "enterPictureInPicture failed", exception)
            false
        }
    }

    /**
     * Builds fixed portrait 9:16 params; the auto-enter flag is set only on API 31+, true only
     * when preferred and livePipAllowAutoEnter are both true.
     */
    private fun buildLivePipParams(preferred: Boolean): PictureInPictureParams {
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(9, 16))
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAutoEnterEnabled(preferred && livePipAllowAutoEnter)
                }
            }
            .build()
    }

    /**
     * Errors from the system call are logged and swallowed, so a rejected param update never
     * reaches Dart as a failure.
     */
    private fun applyLivePipParams(preferred: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        try {
            setPictureInPictureParams(buildLivePipParams(preferred))
        } catch (exception: Exception) {
            Log.w(liveSystemPipTag, "setPictureInPictureParams failed", exception)
        }
    }

    /**
     * Runs when the user leaves the app; does nothing unless Dart preferred PiP, the API is 26+
     * and PiP is not already active.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!livePipPreferred || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        if (isInPictureInPictureMode) {
            return
        }
        // Dart is told to prepare before PiP starts, both on the auto-enter path and on the manual
        // one.
        livePipChannel?.invokeMethod("onPrepareForPictureInPicture", null)
        // On API 31+ with auto-enter the system enters PiP itself from the params set earlier, so
        // entering here would be a second request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && livePipAllowAutoEnter) {
            Log.i(liveSystemPipTag, "onUserLeaveHint: autoEnter + prepare notified")
            return
        }
        Log.i(liveSystemPipTag, "onUserLeaveHint: enter PiP now allowAutoEnter=$livePipAllowAutoEnter")
        val entered = enterLivePictureInPicture()
        Log.i(liveSystemPipTag, "enterLivePictureInPicture ok=$entered")
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Below API 31 the base call above already notifies through the one-argument callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notifyLivePipModeChanged(isInPictureInPictureMode)
        }
    }

    /**
     * Handles only API 26 to 30; the version guard keeps this overload and the two-argument one
     * from both notifying Dart for the same change.
     */
    @Suppress("DEPRECATION")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return
        }
        notifyLivePipModeChanged(isInPictureInPictureMode)
    }

    /**
     * Sends the new PiP state to Dart and logs it with the current preferences; does nothing when
     * no channel is attached.
     */
    private fun notifyLivePipModeChanged(isInPictureInPictureMode: Boolean) {
        Log.i(
            liveSystemPipTag,
            "onPictureInPictureModeChanged=$isInPictureInPictureMode preferred=$livePipPreferred allowAutoEnter=$livePipAllowAutoEnter",
        )
        livePipChannel?.invokeMethod("onPictureInPictureModeChanged", isInPictureInPictureMode)
    }

    private fun setKeyboardOverlaySoftInputEnabled(enabled: Boolean) {
        // Repeating the current setting returns early, so the saved and current modes are not
        // touched twice.
        if (keyboardOverlaySoftInputEnabled == enabled) {
            return
        }
        keyboardOverlaySoftInputEnabled = enabled
        if (!enabled) {
            // Turning off restores the mode captured in onCreate, not the mode in place just
            // before overlay was enabled.
            window.setSoftInputMode(defaultSoftInputMode)
            return
        }

        // 保留 state 位，adjust 位改为 ADJUST_NOTHING，键盘直接覆盖在内容之上。
        val currentSoftInputMode = window.attributes.softInputMode
        // Example: mode 0x12 (state hidden plus adjust resize) masked with the inverse of 0xf0
        // gives 0x02, and OR with adjust nothing (0x30) gives 0x32.
        val stateMode = currentSoftInputMode and
            WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()
        val keyboardOverlayMode = stateMode or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        window.setSoftInputMode(keyboardOverlayMode)
    }

    /**
     * Clears the Dart-facing state before the base cleanup, so lifecycle callbacks after detach
     * neither push to a dead channel nor act on stale PiP choices.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        navigationChannel = null
        navigationBridgeReady = false
        livePipChannel = null
        livePipPreferred = false
        livePipAllowAutoEnter = false
        chatKeyboardMetricsBridge?.dispose()
        chatKeyboardMetricsBridge = null
        deviceEnvironmentBridge?.dispose()
        deviceEnvironmentBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    private fun captureNavigationLink(incomingIntent: Intent?): Boolean {
        if (incomingIntent?.action != Intent.ACTION_VIEW) {
            return false
        }

        val uri = incomingIntent.data ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US)
        val host = uri.host?.lowercase(Locale.US)
        val isInternalScheme = scheme == "lg"
        val isTrustedAppLink = scheme == "https" && host in trustedNavigationHosts

        if (!isInternalScheme && !isTrustedAppLink) {
            return false
        }

        // The full URI string, including path and query, is what Dart receives.
        pendingNavigationLink = uri.toString()
        return true
    }

    private fun registerTencentBeautyProcessorSafely() {
        try {
            // A LinkageError here is logged so launch continues without the processor.
            TXLivePluginManager.register(XmagicProcesserFactory())
        } catch (error: LinkageError) {
            Log.e(tencentBeautyTag, "Register Tencent beauty processor failed; app launch will continue", error)
        }
    }

    private fun isDebuggableApp(): Boolean {
        // Reads the debuggable bit from the installed application's flags.
        return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    private fun announceDebugVmServiceForFlutterTool() {
        if (!isDebuggableApp()) {
            return
        }
        val debugVmServicePort = resolveDebugVmServicePort()
        Thread {
            // Polls the loopback port every 250 ms until it accepts a connection or 15 s pass; the
            // log lines are posted either way, except when the thread is interrupted.
            val deadline = System.currentTimeMillis() + debugVmServiceProbeTimeoutMillis
            while (System.currentTimeMillis() <= deadline) {
                if (isLoopbackPortOpen(debugVmServicePort)) {
                    postDebugVmServiceAnnouncements(debugVmServicePort)
                    return@Thread
                }
                try {
                    Thread.sleep(debugVmServiceProbeIntervalMillis)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag and stops without posting any announcement.
                    Thread.currentThread().interrupt()
                    return@Thread
                }
            }
            postDebugVmServiceAnnouncements(debugVmServicePort)
        }.start()
    }

    private fun resolveDebugVmServicePort(): Int {
        // A missing or non-positive vm-service-port extra gives the default 8181.
        val requestedPort = intent?.getIntExtra("vm-service-port", 0) ?: 0
        return if (requestedPort > 0) requestedPort else defaultDebugVmServicePort
    }

    private fun isLoopbackPortOpen(port: Int): Boolean {
        return try {
            // Any connect failure or timeout counts as closed; the socket is closed after a
            // successful connect.
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress("127.0.0.1", port),
                    debugVmServiceConnectTimeoutMillis,
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun postDebugVmServiceAnnouncements(port: Int) {
        // Log lines are posted on the main looper with the delays from
        // debugVmServiceAnnouncementDelays, so they come from the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        val vmServiceLine = "The Dart VM service is listening on http://127.0.0.1:$port/"
        debugVmServiceAnnouncementDelays.forEach { delayMillis ->
            mainHandler.postDelayed({
                Log.w(flutterToolLogTag, vmServiceLine)
            }, delayMillis)
        }
    }

    private fun addShellArgIfAbsent(
        shellArgs: FlutterShellArgs,
        currentArgs: Array<String>,
        argument: String,
    ) {
        if (!hasShellArg(currentArgs, argument)) {
            shellArgs.add(argument)
        }
    }

    private fun hasShellArg(currentArgs: Array<String>, argument: String): Boolean {
        // True when any existing arg equals the flag or begins with it; the prefix test also
        // covers key=value forms.
        return currentArgs.any { currentArg ->
            currentArg == argument || currentArg.startsWith(argument)
        }
    }

    /**
     * SDK errors are returned to Dart as shanyan_ipv6_failed with the exception message.
     */
    private fun enableShanyanIpv6(enable: Boolean, result: MethodChannel.Result) {
        try {
            OneKeyLoginManager.getInstance().ipv6Enable(enable)
            result.success(null)
        } catch (exception: Exception) {
            Log.e(diagnosticLogFallbackTag, "enable shanyan ipv6 failed", exception)
            result.error("shanyan_ipv6_failed", exception.message, null)
        }
    }

    private fun describeShanyanStorage(): Map<String, Any> {
        // Lists file names in the app's shared_prefs directory sorted by name; a missing or
        // unreadable directory yields an empty list.
        val sharedPrefsDir = File(applicationInfo.dataDir, "shared_prefs")
        val sharedPrefsNames = sharedPrefsDir.listFiles()
            ?.map { file -> file.name }
            ?.sorted()
            ?: emptyList()
        val databaseNames = databaseList().sorted()
        return mapOf(
            "databases" to databaseNames,
            "sharedPrefs" to sharedPrefsNames,
        )
    }

    private fun installApk(filePath: String, result: MethodChannel.Result) {
        try {
            val apkFile = File(filePath)
            if (!apkFile.exists()) {
                result.error("file_not_found", "更新包不存在", null)
                return
            }

            // The authority must match a FileProvider declared for this package; a file outside
            // its configured paths makes this throw, which is reported as install_failed.
            val contentUri = FileProvider.getUriForFile(
                this,
                "$packageName.app_update_fileprovider",
                apkFile,
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Checks for an installer before starting, so a device without one gets
            // install_unavailable instead of an exception.
            if (installIntent.resolveActivity(packageManager) == null) {
                result.error("install_unavailable", "系统未找到安装程序", null)
                return
            }

            startActivity(installIntent)
            result.success(null)
        } catch (e: Exception) {
            Log.e(appUpdateTag, "installApk failed: $filePath", e)
            result.error("install_failed", e.message ?: "拉起安装失败", null)
        }
    }

    private fun writeDiagnosticLog(message: String) {
        try {
            // Uses the app's external diagnostics directory, or internal files when external
            // storage is unavailable; every tag goes into the same file.
            val logDir = getExternalFilesDir("diagnostics") ?: filesDir
            if (!logDir.exists()) {
                logDir.mkdirs()
            }
            // A new formatter per call, since SimpleDateFormat instances are not safe to share
            // across threads.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            val line = "${formatter.format(Date())} $message\n"
            val file = File(logDir, diagnosticLogFileName)
            file.appendText(line)
        } catch (e: Exception) {
            Log.w(diagnosticLogFallbackTag, "write diagnostic log failed", e)
        }
    }

    private fun openExternalUrl(url: String, result: MethodChannel.Result) {
        try {
            val uri = Uri.parse(url)
            val mimeType = resolveExternalUrlMimeType(url)
            val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
            val host = uri.host?.lowercase(Locale.US).orEmpty()
            // Counts as a weixin link for the weixin and weixinulapi schemes, any host containing
            // work.weixin.qq.com, or a weixin.qq.com host with /kfid/ in the path.
            val isWeChatUrl = scheme == "weixin" ||
                scheme == "weixinulapi" ||
                host.contains("work.weixin.qq.com") ||
                (host.contains("weixin.qq.com") && uri.path?.contains("/kfid/") == true)

            if (isWeChatUrl) {
                // First tries an intent limited to the com.tencent.mm package, then the same
                // intent without the package limit.
                val weChatIntent = buildExternalViewIntent(uri, mimeType).apply {
                    setPackage("com.tencent.mm")
                }
                if (weChatIntent.resolveActivity(packageManager) != null) {
                    startActivity(weChatIntent)
                    result.success(null)
                    return
                }

                val fallbackIntent = buildExternalViewIntent(uri, mimeType)
                if (fallbackIntent.resolveActivity(packageManager) != null) {
                    startActivity(fallbackIntent)
                    result.success(null)
                    return
                }

                // When nothing resolves, custom schemes report wechat_unavailable and web links
                // report open_url_failed.
                if (scheme == "weixin" || scheme == "weixinulapi") {
                    Log.w(appUpdateTag, "openExternalUrl wechat scheme unresolved: $url")
                    result.error("wechat_unavailable", "无法拉起微信", null)
                    return
                }
                result.error("open_url_failed", "无法打开链接", null)
                return
            }

            // Other URLs always go through a chooser; a failure to start it is caught below as
            // open_url_failed.
            val launchIntent = Intent.createChooser(buildExternalViewIntent(uri, mimeType), null).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(launchIntent)
            result.success(null)
        } catch (e: Exception) {
            Log.e(appUpdateTag, "openExternalUrl failed: $url", e)
            result.error("open_url_failed", e.message ?: "打开链接失败", null)
        }
    }

    private fun buildExternalViewIntent(
        uri: Uri,
        mimeType: String?,
    ): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            // Without a known type only the data is set, so the system works out the type from the
            // URI.
            if (mimeType == null) {
                data = uri
            } else {
                setDataAndType(uri, mimeType)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun openLocalFile(filePath: String, mimeType: String, result: MethodChannel.Result) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                result.error("file_not_found", "文件不存在", null)
                return
            }

            // Shares the update FileProvider authority, so only files under its configured paths
            // can be opened.
            val contentUri = FileProvider.getUriForFile(
                this,
                "$packageName.app_update_fileprovider",
                file,
            )
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, mimeType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the chosen app read the content URI without storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooserIntent = Intent.createChooser(openIntent, null).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(chooserIntent)
            result.success(null)
        } catch (e: Exception) {
            Log.e(appUpdateTag, "openLocalFile failed: $filePath", e)
            result.error("open_file_failed", e.message ?: "打开文件失败", null)
        }
    }

    private fun resolveExternalUrlMimeType(url: String): String? {
        val normalized = url.substringBefore('?').lowercase(Locale.US)
        return when {
            normalized.endsWith(".pdf") -> "application/pdf"
            normalized.endsWith(".png") -> "image/png"
            normalized.endsWith(".jpg") || normalized.endsWith(".jpeg") -> "image/jpeg"
            else -> null
        }
    }
}
