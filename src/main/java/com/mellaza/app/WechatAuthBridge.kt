/*
 * Connects Flutter method-channel calls to the WeChat Open SDK for login authorization, webpage
 * sharing and payment, and sends WeChat's callbacks back to the waiting Flutter result. The
 * authorize, shareWebpage and pay methods each validate trimmed arguments, reject conflicting
 * work, persist the AppID, register an API instance and park their Result in a pending slot. That
 * slot is later resolved by onResp (reached through handleIntent), by the host pause hook, or by a
 * delayed recovery armed in onHostResume. Auth and pay carry sequence counters, so a delayed
 * recovery only fires for the request it was scheduled for. The host must forward its pause,
 * resume and WeChat callback intents to onHostPause, onHostResume and handleIntent.
 */
package com.mellaza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A singleton, so all pending state is process-wide: at most one auth, one pay and one share
 * request can be tracked at a time.
 */
object WechatAuthBridge : IWXAPIEventHandler {
    private const val logTag = "WechatAppAuth"
    private const val prefsName = "lingguo_wechat_auth"
    private const val wechatAppIdKey = "wechat_app_id"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cached by createWechatApi so handleIntent can reuse it; when it is null, the API is rebuilt
     * from registeredAppId or the stored preference.
     */
    private var api: IWXAPI? = null
    private var registeredAppId: String? = null
    /**
     * The stored activity is used only to post the reply on its UI thread; when it is null, the
     * reply is sent on the calling thread.
     */
    private var pendingActivity: Activity? = null
    private var pendingResult: MethodChannel.Result? = null
    private var pendingPayActivity: Activity? = null
    private var pendingPayResult: MethodChannel.Result? = null
    /**
     * Sent as the auth request state and compared by isMismatchedAuthState when the response
     * arrives.
     */
    private var pendingAuthState: String? = null
    /**
     * Incremented when a pay starts and when it completes; a delayed recovery captures the value
     * and does nothing if it has changed since.
     */
    private var pendingPaySequence = 0L
    /**
     * Set by onHostPause while a pay is pending; onHostResume arms recovery only when this is
     * true.
     */
    private var pendingPayLeftHost = false
    private var pendingShareActivity: Activity? = null
    private var pendingShareResult: MethodChannel.Result? = null
    /**
     * Becomes true only after the SDK accepts the share request, so a pause during the thumbnail
     * download does not resolve the share.
     */
    private var pendingShareDispatched = false
    private var pendingAuthSequence = 0L
    private var pendingAuthLeftHost = false
    /**
     * Recorded by handleIntent; onReq needs it to start an activity outside any activity context.
     */
    private var callbackContext: Context? = null

    // Share thumbnails are scaled down and JPEG-compressed until they fit these limits.
    private const val thumbnailMaxDimension = 120
    private const val thumbnailMaxBytes = 32 * 1024
    private const val thumbnailConnectTimeoutMillis = 5000
    /**
     * Time after the host resumes that the code waits for WeChat's own callback before treating
     * the request as cancelled.
     */
    private const val payResumeRecoveryDelayMillis = 8000L
    private const val authResumeRecoveryDelayMillis = 1200L

    /**
     * A blank AppID answers false instead of an error. Otherwise the check also stores and
     * registers the AppID, which lets later callbacks restore the API.
     */
    fun isInstalled(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<String>("appId")?.trim().orEmpty()
        if (appId.isBlank()) {
            result.success(false)
            return
        }
        val context = activity.applicationContext
        storeWechatAppId(context, appId)
        val wxApi = createWechatApi(context, appId)
        result.success(wxApi.isWXAppInstalled)
    }

    fun authorize(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<String>("appId")?.trim().orEmpty()
        // A missing or blank scope falls back to snsapi_userinfo.
        val scope = call.argument<String>("scope")?.trim().orEmpty().ifBlankOr("snsapi_userinfo")
        val state = call.argument<String>("state")?.trim().orEmpty()
        if (appId.isBlank()) {
            result.error("not_configured", "微信 AppID 未配置", null)
            return
        }
        // Auth is refused while a pay or share is pending.
        if (pendingPayResult != null || pendingShareResult != null) {
            result.error("in_progress", "微信授权正在进行中", null)
            return
        }
        // An earlier auth that is still pending is ended with a cancelled error, so the new
        // request takes over the slot instead of being rejected.
        if (pendingResult != null || pendingShareResult != null) {
            Log.w(logTag, "cancel stale pending auth before new request")
            completeWithError("cancelled", "上一次微信授权已中断", null)
        }
        val context = activity.applicationContext
        storeWechatAppId(context, appId)
        val wxApi = createWechatApi(context, appId)
        if (!wxApi.isWXAppInstalled) {
            result.error("not_installed", "请先安装微信", null)
            return
        }

        // Bumping the sequence here invalidates any recovery scheduled for an earlier auth. If
        // sendReq fails, completeWithError clears these fields again.
        pendingActivity = activity
        pendingResult = result
        pendingAuthState = state
        pendingAuthSequence += 1
        pendingAuthLeftHost = false
        val request =
            SendAuth.Req().apply {
                this.scope = scope
                this.state = state
            }
        if (!wxApi.sendReq(request)) {
            Log.w(logTag, "send auth request rejected by WeChat SDK")
            completeWithError("unavailable", "微信授权页暂不可用", null)
        }
    }

    fun shareWebpage(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<String>("appId")?.trim().orEmpty()
        val title = call.argument<String>("title")?.trim().orEmpty()
        val description = call.argument<String>("description")?.trim().orEmpty()
        val thumbnailUrl = call.argument<String>("thumbnailUrl")?.trim().orEmpty()
        val shareUrl = call.argument<String>("shareUrl")?.trim().orEmpty()
        val target = call.argument<String>("target")?.trim().orEmpty()
        // Only friend and timeline map to a scene; any other target gives null, which fails the
        // check below.
        val scene = when (target) {
            "friend" -> SendMessageToWX.Req.WXSceneSession
            "timeline" -> SendMessageToWX.Req.WXSceneTimeline
            else -> null
        }
        // Description and thumbnail URL are optional; blank values still pass.
        if (appId.isBlank() || title.isBlank() || shareUrl.isBlank() || scene == null) {
            result.error("invalid_args", "微信分享参数不完整", null)
            return
        }
        // Unlike auth and pay, a share never replaces an earlier pending share; any pending
        // request of any kind rejects it.
        if (pendingShareResult != null || pendingResult != null || pendingPayResult != null) {
            result.error("in_progress", "微信正在处理其它请求", null)
            return
        }

        val context = activity.applicationContext
        storeWechatAppId(context, appId)
        val wxApi = createWechatApi(context, appId)
        if (!wxApi.isWXAppInstalled) {
            result.error("not_installed", "请先安装微信", null)
            return
        }

        pendingShareActivity = activity
        pendingShareResult = result
        pendingShareDispatched = false
        // The thumbnail is fetched on a background thread because it may hit the network. Building
        // the request and sending it are posted back to the main looper.
        Thread {
            val thumbnailBytes = loadThumbnail(context, thumbnailUrl)
            mainHandler.post {
                // If the pending share result has been cleared by the time the download finishes,
                // nothing is sent.
                if (pendingShareResult == null) return@post

                val mediaObject =
                    WXWebpageObject().apply {
                        webpageUrl = shareUrl
                    }
                val message =
                    WXMediaMessage(mediaObject).apply {
                        this.title = title
                        this.description = description
                        // This may be null when no thumbnail could be produced within the size
                        // limit; the message is then sent without one.
                        this.thumbData = thumbnailBytes
                    }
                val request =
                    SendMessageToWX.Req().apply {
                        this.message = message
                        this.scene = scene
                    }
                if (!wxApi.sendReq(request)) {
                    Log.w(logTag, "send live webpage share rejected by WeChat SDK")
                    completeShareWithError("unavailable", "微信分享页暂不可用", null)
                    return@post
                }
                // WeChat's share response never completes the Flutter call. This flag lets
                // onHostPause resolve it as dispatched once the host goes to the background.
                pendingShareDispatched = true
            }
        }.start()
    }

    fun pay(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<String>("appId")?.trim().orEmpty()
        val partnerId = call.argument<String>("partnerId")?.trim().orEmpty()
        val prepayId = call.argument<String>("prepayId")?.trim().orEmpty()
        val packageValue = call.argument<String>("packageValue")?.trim().orEmpty()
        val nonceStr = call.argument<String>("nonceStr")?.trim().orEmpty()
        val timeStamp = call.argument<String>("timeStamp")?.trim().orEmpty()
        val sign = call.argument<String>("sign")?.trim().orEmpty()
        if (
            appId.isBlank() ||
            partnerId.isBlank() ||
            prepayId.isBlank() ||
            packageValue.isBlank() ||
            nonceStr.isBlank() ||
            timeStamp.isBlank() ||
            sign.isBlank()
        ) {
            result.error("invalid_args", "微信支付参数不完整", null)
            return
        }
        // A stale pending pay is resolved with status cancelled. Pay results are success payloads
        // carrying a status, not channel errors.
        if (pendingPayResult != null) {
            Log.w(logTag, "cancel stale pending WeChat pay before new request")
            completePayWithStatus("cancelled", "上一次微信支付已中断", null)
        }
        // This runs after the stale pay is cleared, so only a pending auth or share blocks a new
        // pay.
        if (pendingResult != null || pendingShareResult != null) {
            result.error("in_progress", "微信支付正在进行中", null)
            return
        }
        val context = activity.applicationContext
        storeWechatAppId(context, appId)
        val wxApi = createWechatApi(context, appId)
        if (!wxApi.isWXAppInstalled) {
            result.error("not_installed", "请先安装微信", null)
            return
        }

        pendingPayActivity = activity
        pendingPayResult = result
        pendingPaySequence += 1
        pendingPayLeftHost = false
        val request =
            PayReq().apply {
                this.appId = appId
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.packageValue = packageValue
                this.nonceStr = nonceStr
                this.timeStamp = timeStamp
                this.sign = sign
            }
        if (!wxApi.sendReq(request)) {
            Log.w(logTag, "send pay request rejected by WeChat SDK")
            // An SDK rejection is reported as status failed inside a success payload.
            completePayWithStatus("failed", "微信支付页暂不可用", null)
        }
    }

    /**
     * Marks that the host left the foreground while auth or pay was pending; recovery on resume
     * depends on this mark. For a share already handed to WeChat, the pause itself counts as
     * completion.
     */
    fun onHostPause() {
        if (pendingResult != null) {
            pendingAuthLeftHost = true
        }
        if (pendingPayResult != null) {
            pendingPayLeftHost = true
        }
        if (pendingShareResult != null && pendingShareDispatched) {
            Log.i(logTag, "live share host paused after WeChat handoff")
            completeShareAsDispatched()
        }
    }

    /**
     * Resuming without a WeChat callback is treated as the user coming back. For example, with
     * auth sequence 5 captured, a callback arriving within 1200 ms runs clearPending, which bumps
     * the sequence to 6, so the delayed check finds a mismatch and does nothing; otherwise the
     * auth ends as cancelled.
     */
    fun onHostResume() {
        if (pendingResult != null && pendingAuthLeftHost) {
            val authSequence = pendingAuthSequence
            mainHandler.postDelayed(
                {
                    if (
                        pendingResult != null &&
                        pendingAuthLeftHost &&
                        pendingAuthSequence == authSequence
                    ) {
                        Log.w(logTag, "recover pending WeChat auth after host resumed without callback")
                        completeWithError("cancelled", "用户取消微信授权", null)
                    }
                },
                authResumeRecoveryDelayMillis,
            )
        }
        // Same scheme for pay, with the longer 8000 ms window before reporting cancelled.
        if (pendingPayResult != null && pendingPayLeftHost) {
            val paySequence = pendingPaySequence
            mainHandler.postDelayed(
                {
                    if (
                        pendingPayResult != null &&
                        pendingPayLeftHost &&
                        pendingPaySequence == paySequence
                    ) {
                        Log.w(logTag, "recover pending WeChat pay after host resumed without callback")
                        completePayWithStatus("cancelled", "用户取消微信支付", null)
                    }
                },
                payResumeRecoveryDelayMillis,
            )
        }
    }

    /**
     * Receives the intent that WeChat returns with. It passes this object as the event handler, so
     * onReq or onResp runs. After a process restart, the in-memory API is gone and is rebuilt from
     * the stored AppID.
     */
    fun handleIntent(context: Context, intent: Intent?) {
        if (intent == null) {
            Log.w(logTag, "handle intent skipped: intent is null")
            return
        }
        callbackContext = context.applicationContext
        // Returns null only when neither the in-memory AppID nor the stored preference holds a
        // non-blank AppID.
        val wxApi = api ?: restoreWechatApi(context)
        if (wxApi == null) {
            Log.w(logTag, "handle intent skipped: WeChat API is not registered")
            return
        }
        val handled = wxApi.handleIntent(intent, this)
        Log.i(
            logTag,
            "handle intent result=$handled hasAuthPending=${pendingResult != null} hasPayPending=${pendingPayResult != null} hasSharePending=${pendingShareResult != null}",
        )
    }

    /**
     * Only ShowMessageFromWX requests are handled. Their messageExt must parse to a launch path,
     * otherwise the request is ignored.
     */
    override fun onReq(req: BaseReq?) {
        val showMessage = req as? ShowMessageFromWX.Req ?: return
        val launchPath =
            WechatLaunchPayload.parsePath(showMessage.message?.messageExt)
                ?: run {
                    Log.i(logTag, "ignore invalid WeChat open-tag request")
                    return
                }
        val context = callbackContext
        if (context == null) {
            Log.w(logTag, "ignore WeChat open-tag request: application context unavailable")
            return
        }
        // The path is appended directly after the host, so it needs a leading slash to form a
        // valid URI.
        val landingUri = Uri.parse("https://${shareLandingHost()}$launchPath")
        val intent =
            Intent(Intent.ACTION_VIEW, landingUri).apply {
                setClass(context, MainActivity::class.java)
                // NEW_TASK is required when starting from an application context. CLEAR_TOP
                // together with SINGLE_TOP reuses a running MainActivity, which then receives the
                // intent through onNewIntent.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
        context.startActivity(intent)
        Log.i(logTag, "route WeChat open-tag request to generic share ingress")
    }

    /**
     * Response types other than these three are ignored.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp) {
            is SendAuth.Resp -> handleAuthResponse(resp)
            is PayResp -> handlePayResponse(resp)
            is SendMessageToWX.Resp -> handleShareResponse(resp)
        }
    }

    private fun handleAuthResponse(resp: SendAuth.Resp) {
        Log.i(logTag, "auth response: errCode=${resp.errCode} errStr=${resp.errStr.orEmpty()}")
        // A mismatched response is dropped without completing, so the auth stays pending until a
        // matching response arrives or resume recovery ends it.
        if (isMismatchedAuthState(resp.state)) {
            Log.w(logTag, "auth response dropped: state mismatch")
            return
        }
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = resp.code.orEmpty()
                // Even with ERR_OK, a blank code is reported as sdk_failed.
                if (code.isBlank()) {
                    completeWithError("sdk_failed", "微信授权未返回 code", resp.errCode)
                } else {
                    completeWithSuccess(
                        mapOf(
                            "code" to code,
                            "state" to resp.state,
                            "lang" to resp.lang,
                            "country" to resp.country,
                        ),
                    )
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                completeWithError("cancelled", resp.errStr ?: "用户取消微信授权", resp.errCode)
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                completeWithError("auth_denied", resp.errStr ?: "微信授权被拒绝", resp.errCode)
            }
            else -> {
                completeWithError("sdk_failed", resp.errStr ?: "微信授权失败", resp.errCode)
            }
        }
    }

    /**
     * Reports a mismatch only when both values are non-blank and differ after trimming. For
     * example, pending "abc" against response "" is accepted, and pending "abc" against " abc "
     * also matches.
     */
    private fun isMismatchedAuthState(responseState: String?): Boolean {
        val pending = pendingAuthState?.trim().orEmpty()
        val response = responseState?.trim().orEmpty()
        return pending.isNotBlank() && response.isNotBlank() && response != pending
    }

    private fun handlePayResponse(resp: PayResp) {
        Log.i(logTag, "pay response: errCode=${resp.errCode}")
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Success carries an empty message.
                completePayWithStatus("success", "", resp.errCode)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                completePayWithStatus("cancelled", resp.errStr ?: "用户取消微信支付", resp.errCode)
            }
            else -> {
                completePayWithStatus("failed", resp.errStr ?: "微信支付失败", resp.errCode)
            }
        }
    }

    /**
     * Only logged, because the share's Flutter result is resolved when the host pauses, not by
     * this response.
     */
    private fun handleShareResponse(resp: SendMessageToWX.Resp) {
        Log.i(
            logTag,
            "live share response ignored: errCode=${resp.errCode} transaction=${resp.transaction.orEmpty()}",
        )
    }

    /**
     * The pending fields are cleared before replying, so a second callback finds no result and is
     * dropped rather than answering the same Result twice.
     */
    private fun completeWithSuccess(data: Map<String, Any?>) {
        val activity = pendingActivity
        val result = pendingResult
        if (result == null) {
            Log.w(logTag, "auth success dropped: no pending Flutter result")
            return
        }
        clearPending()
        if (activity != null) {
            activity.runOnUiThread { result.success(data) }
        } else {
            result.success(data)
        }
    }

    private fun completeWithError(code: String, message: String?, details: Any?) {
        val activity = pendingActivity
        val result = pendingResult
        if (result == null) {
            Log.w(logTag, "auth error dropped: no pending Flutter result code=$code")
            return
        }
        clearPending()
        if (activity != null) {
            activity.runOnUiThread { result.error(code, message, details) }
        } else {
            result.error(code, message, details)
        }
    }

    /**
     * Bumping the sequence makes any queued resume recovery see a changed value and skip.
     */
    private fun clearPending() {
        pendingResult = null
        pendingActivity = null
        pendingAuthState = null
        pendingAuthSequence += 1
        pendingAuthLeftHost = false
    }

    /**
     * Pay always replies through success with a status map; code is null when the status did not
     * come from a WeChat response.
     */
    private fun completePayWithStatus(status: String, message: String?, code: Int?) {
        val activity = pendingPayActivity
        val result = pendingPayResult
        if (result == null) {
            Log.w(logTag, "pay response dropped: no pending Flutter result")
            return
        }
        pendingPayResult = null
        pendingPayActivity = null
        pendingPaySequence += 1
        pendingPayLeftHost = false
        val payload =
            mapOf(
                "status" to status,
                "message" to message,
                "code" to code,
            )
        if (activity != null) {
            activity.runOnUiThread { result.success(payload) }
        } else {
            result.success(payload)
        }
    }

    /**
     * Reports only that the share was handed off and the host paused, not that the user actually
     * shared.
     */
    private fun completeShareAsDispatched() {
        val activity = pendingShareActivity
        val result = pendingShareResult
        if (result == null) {
            Log.w(logTag, "share dispatch dropped: no pending Flutter result")
            return
        }
        clearPendingShare()
        val payload =
            mapOf(
                "status" to "dispatched",
                "completionSource" to "host_paused",
            )
        if (activity != null) {
            activity.runOnUiThread { result.success(payload) }
        } else {
            result.success(payload)
        }
    }

    private fun completeShareWithError(code: String, message: String?, details: Any?) {
        val activity = pendingShareActivity
        val result = pendingShareResult
        if (result == null) {
            Log.w(logTag, "share error dropped: no pending Flutter result code=$code")
            return
        }
        clearPendingShare()
        if (activity != null) {
            activity.runOnUiThread { result.error(code, message, details) }
        } else {
            result.error(code, message, details)
        }
    }

    private fun clearPendingShare() {
        pendingShareResult = null
        pendingShareActivity = null
        pendingShareDispatched = false
    }

    /**
     * Runs on the share background thread. It fetches the image with 5000 ms connect and read
     * timeouts and follows redirects. Any exception falls back to the launcher icon, as does a
     * stream that BitmapFactory decodes to null. Returns null when there is no bitmap or it cannot
     * be compressed under the byte limit.
     */
    private fun loadThumbnail(context: Context, thumbnailUrl: String): ByteArray? {
        val remoteBitmap = if (thumbnailUrl.isBlank()) {
            null
        } else {
            try {
                val connection = URL(thumbnailUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = thumbnailConnectTimeoutMillis
                connection.readTimeout = thumbnailConnectTimeoutMillis
                connection.instanceFollowRedirects = true
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } catch (error: Exception) {
                Log.w(logTag, "load live share thumbnail failed; use app icon", error)
                null
            }
        }
        val source = remoteBitmap ?: BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        return source?.toWechatThumbnailBytes()
    }

    /**
     * Scales down with the aspect ratio kept. For example, 480x240 gives scale min(0.25, 0.5) =
     * 0.25, so 120x60. coerceAtLeast(1) keeps thin images valid: 1200x5 at scale 0.1 would round
     * to 120x0 but becomes 120x1.
     */
    private fun Bitmap.toWechatThumbnailBytes(): ByteArray? {
        val targetBitmap =
            if (width <= thumbnailMaxDimension && height <= thumbnailMaxDimension) {
                this
            } else {
                val scale = minOf(
                    thumbnailMaxDimension.toFloat() / width.toFloat(),
                    thumbnailMaxDimension.toFloat() / height.toFloat(),
                )
                Bitmap.createScaledBitmap(
                    this,
                    (width * scale).toInt().coerceAtLeast(1),
                    (height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            }
        val bytes =
            ByteArrayOutputStream().use { output ->
                var quality = 90
                // Tries JPEG quality 90, 80, and so on down to 30, seven attempts in all. The loop
                // stops once the output fits within 32 KiB or quality drops below 30. If it still
                // does not fit, the result is null.
                do {
                    output.reset()
                    targetBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                    quality -= 10
                } while (output.size() > thumbnailMaxBytes && quality >= 30)
                if (output.size() > thumbnailMaxBytes) {
                    null
                } else {
                    output.toByteArray()
                }
            }
        // Only the scaled copy made here is recycled; the source bitmap is left alone.
        if (targetBitmap !== this) {
            targetBitmap.recycle()
        }
        return bytes
    }

    /**
     * Creates and registers a fresh instance on every call, replacing the cached api and recording
     * the AppID for restoreWechatApi.
     */
    private fun createWechatApi(context: Context, appId: String): IWXAPI =
        WXAPIFactory.createWXAPI(context.applicationContext, appId, true).apply {
            api = this
            registeredAppId = appId
            registerApp(appId)
        }

    /**
     * Prefers the in-memory AppID and falls back to the persisted one, so callbacks that arrive
     * after the process was recreated can still be handled.
     */
    private fun restoreWechatApi(context: Context): IWXAPI? {
        val appId = registeredAppId?.takeIf { it.isNotBlank() } ?: readStoredWechatAppId(context).orEmpty()
        if (appId.isBlank()) return null
        Log.i(logTag, "restore WeChat API for callback")
        return createWechatApi(context, appId)
    }

    private fun shareLandingHost(): String = "app.share-landing.example"

    /**
     * apply() writes the preference asynchronously; the in-memory registeredAppId covers reads
     * within the same process.
     */
    private fun storeWechatAppId(context: Context, appId: String) {
        context
            .applicationContext
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(wechatAppIdKey, appId)
            .apply()
    }

    private fun readStoredWechatAppId(context: Context): String? =
        context
            .applicationContext
            .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(wechatAppIdKey, null)

    private fun String.ifBlankOr(defaultValue: String): String = ifBlank { defaultValue }
}
