/*
 * Streams soft-keyboard metrics for the activity's decor view to Flutter over an event channel.
 * Construction registers the stream handler, an insets listener with an inset-animation callback,
 * and a global-layout listener; every path ends in dispatchMetrics, which converts pixels to
 * logical units and posts a map to the current sink on the main looper. Native IME insets are
 * preferred: once a visible non-zero IME inset is seen, the layout estimate stops. onListen pushes
 * the current state at once, and dispose detaches all of these registrations.
 */
package com.mellaza.app

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

import kotlin.math.max

class ChatKeyboardMetricsBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val channel = EventChannel(messenger, CHANNEL_NAME)
    /**
     * Null while nobody listens; dispatchMetrics still builds and posts events, which the null
     * sink then discards.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var fallbackLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Only ever set to true, so once real IME insets appear, the layout fallback stays off for the
     * life of this bridge.
     */
    private var hasValidNativeImeInsets = false

    init {
        channel.setStreamHandler(this)
        registerNativeInsetsCallbacks()
        registerFallbackLayoutListener()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // Sends a snapshot right away so a new listener need not wait for the next change; nothing
        // is sent if the view has no root insets yet.
        dispatchCurrentInsets(
            animationDurationMillis = 0,
            animationCurve = "android_insets",
            animationProgress = null,
        )
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun dispose() {
        channel.setStreamHandler(null)
        eventSink = null
        fallbackLayoutListener?.let { rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        fallbackLayoutListener = null
        ViewCompat.setOnApplyWindowInsetsListener(rootView, null)
        ViewCompat.setWindowInsetsAnimationCallback(rootView, null)
    }

    private fun registerNativeInsetsCallbacks() {
        // Returns the insets unconsumed, so views below still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            dispatchInsets(
                insets = insets,
                animationDurationMillis = 0,
                animationCurve = "android_insets",
                animationProgress = null,
                source = SOURCE_NATIVE,
            )
            insets
        }
        ViewCompat.setWindowInsetsAnimationCallback(
            rootView,
            object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE,
            ) {
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                ): WindowInsetsCompat {
                    // When only non-IME animations run, duration becomes 0 and progress null, and
                    // dispatchInsets then sets progress to 1 or 0 by visibility.
                    val imeAnimation = runningAnimations.firstOrNull {
                        (it.typeMask and WindowInsetsCompat.Type.ime()) != 0
                    }
                    dispatchInsets(
                        insets = insets,
                        animationDurationMillis = imeAnimation?.durationMillis ?: 0,
                        animationCurve = "android_insets",
                        animationProgress = imeAnimation?.interpolatedFraction?.toDouble(),
                        source = SOURCE_NATIVE,
                    )
                    return insets
                }

                // Sends a final event with progress 1.0 built from the current root insets;
                // non-IME animations end silently.
                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    if ((animation.typeMask and WindowInsetsCompat.Type.ime()) == 0) return
                    dispatchCurrentInsets(
                        animationDurationMillis = animation.durationMillis,
                        animationCurve = "android_insets",
                        animationProgress = 1.0,
                    )
                }
            },
        )
        // Asks the view for a fresh insets pass so the listener above fires once without waiting
        // for a change.
        ViewCompat.requestApplyInsets(rootView)
    }

    // Estimates the keyboard height from the visible display frame until real IME insets have been seen.
    private fun registerFallbackLayoutListener() {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            if (hasValidNativeImeInsets) return@OnGlobalLayoutListener
            val visibleFrame = Rect()
            rootView.getWindowVisibleDisplayFrame(visibleFrame)
            // Example: with screen 2400 px the threshold is 360; a visible bottom of 1500 gives
            // 900, above the threshold, so height is 900. A bottom of 2300 gives 100, which
            // reports 0, so gaps that small are not taken for a keyboard.
            val screenHeight = rootView.rootView.height
            val rawBottomInset = screenHeight - visibleFrame.bottom
            // The visible frame can reach past the root height, so a negative gap is clamped to 0.
            val bottomInset = max(0, rawBottomInset)
            val threshold = (screenHeight * KEYBOARD_THRESHOLD_RATIO).toInt()
            val height = if (bottomInset > threshold) bottomInset else 0
            dispatchMetrics(
                heightPx = height,
                visible = height > 0,
                animationDurationMillis = 0,
                animationCurve = "android_fallback",
                animationProgress = if (height > 0) 1.0 else 0.0,
                source = SOURCE_FALLBACK,
            )
        }
        fallbackLayoutListener = listener
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun dispatchCurrentInsets(
        animationDurationMillis: Long,
        animationCurve: String,
        animationProgress: Double?,
    ) {
        val insets = ViewCompat.getRootWindowInsets(rootView) ?: return
        dispatchInsets(
            insets = insets,
            animationDurationMillis = animationDurationMillis,
            animationCurve = animationCurve,
            animationProgress = animationProgress,
            source = SOURCE_NATIVE,
        )
    }

    private fun dispatchInsets(
        insets: WindowInsetsCompat,
        animationDurationMillis: Long,
        animationCurve: String,
        animationProgress: Double?,
        source: String,
    ) {
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        // The fallback is switched off only when the IME is both visible and has height, not by a
        // zero or hidden inset.
        if (imeInsets.bottom > 0 && imeVisible) {
            hasValidNativeImeInsets = true
        }
        dispatchMetrics(
            heightPx = imeInsets.bottom,
            visible = imeVisible || imeInsets.bottom > 0,
            animationDurationMillis = animationDurationMillis,
            animationCurve = animationCurve,
            animationProgress = animationProgress ?: if (imeVisible || imeInsets.bottom > 0) 1.0 else 0.0,
            source = source,
        )
    }

    private fun dispatchMetrics(
        heightPx: Int,
        visible: Boolean,
        animationDurationMillis: Long,
        animationCurve: String,
        animationProgress: Double,
        source: String,
    ) {
        val density = activity.resources.displayMetrics.density
        // Example: 900 px at density 3.0 gives 300.0; a non-positive density leaves the pixel
        // value unchanged.
        val heightLogical = if (density > 0f) heightPx.toDouble() / density else heightPx.toDouble()
        val metrics = mapOf(
            "height" to heightLogical,
            "visible" to visible,
            "animationDurationMillis" to animationDurationMillis,
            "animationCurve" to animationCurve,
            "progress" to animationProgress.coerceIn(0.0, 1.0),
            "timestampMillis" to System.currentTimeMillis(),
            "source" to source,
        )
        // The sink is read when the post runs, so an onCancel or dispose in between drops the
        // event.
        mainHandler.post { eventSink?.success(metrics) }
    }

    private val rootView: View
        get() = activity.window.decorView

    private companion object {
        const val CHANNEL_NAME = "lingguo/chat_keyboard_metrics"
        const val SOURCE_NATIVE = "native"
        const val SOURCE_FALLBACK = "fallback"
        /**
         * A bottom gap must exceed this share of the screen height before the fallback reports a
         * keyboard.
         */
        const val KEYBOARD_THRESHOLD_RATIO = 0.15
    }
}
