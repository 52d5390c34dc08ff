/*
 * Streams device environment state to Flutter over an event channel and answers an availability
 * probe on a method channel. Each subscription registers a thermal listener and an audio device
 * callback, sends starting thermal, route, interruption and capture events, and then pushes later
 * changes as maps. Every event goes through emit, which moves to the main thread, drops events
 * whose generation no longer matches and stamps a per-subscription sequence number. stopObserving
 * bumps the generation and unregisters both observers, so it must run before a new subscription
 * starts and on cancel or dispose.
 */
package com.mellaza.app

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * 向 Flutter 暴露 Android 设备环境事件。
 */
class LiveDeviceEnvironmentBridge(
    context: Context,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    /**
     * Audio device callbacks are delivered on this handler, and emit posts events raised off the
     * main thread to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val eventChannel = EventChannel(messenger, "lingguo/device_environment/events")
    private val methodChannel = MethodChannel(messenger, "lingguo/device_environment/methods")

    /**
     * Non-null only while a Flutter listener is active; emit quietly drops events while it is
     * null.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Counts events sent in the current subscription; onListen resets it to zero, so the first
     * event of each subscription carries sequence 1.
     */
    private var sequence = 0L
    // 每次停止观察时递增，用于丢弃旧订阅发出的事件。
    private var generation = 0L

    /**
     * Kept so stopObserving can unregister exactly what was registered; null when nothing is
     * registered.
     */
    private var audioDeviceCallback: AudioDeviceCallback? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

    init {
        eventChannel.setStreamHandler(this)
        // Only isAvailable is answered, always with true; any other method reports not
        // implemented.
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isAvailable" -> result.success(true)
                else -> result.notImplemented()
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Tearing down first bumps the generation, so callbacks or posted events from an earlier
        // subscription carry an older generation and emit drops them.
        stopObserving()
        eventSink = events
        sequence = 0
        // Read after stopObserving, so every observer of this subscription tags its events with
        // the current generation.
        val expectedGeneration = generation

        observeThermal(expectedGeneration)
        observeDevices(expectedGeneration)
        // Interruption and capture are always reported as unsupported with unknown state. When
        // onListen runs on the main thread, events arrive as thermal, initial route, interruption,
        // capture, with sequence 1 to 4.
        emit(
            mapOf(
                "kind" to "interruption",
                "availability" to "unsupported",
                "phase" to "unknown",
            ),
            expectedGeneration,
        )
        emit(
            mapOf(
                "kind" to "capture",
                "availability" to "unsupported",
                "state" to "unknown",
                "reason" to "ownershipUnavailable",
            ),
            expectedGeneration,
        )
    }

    override fun onCancel(arguments: Any?) {
        stopObserving()
    }

    fun dispose() {
        stopObserving()
        eventChannel.setStreamHandler(null)
        methodChannel.setMethodCallHandler(null)
    }

    private fun observeThermal(expectedGeneration: Long) {
        // The thermal status API needs API level 29 (Q); older devices get one unsupported thermal
        // event and no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            emit(
                mapOf(
                    "kind" to "thermal",
                    "availability" to "unsupported",
                    "level" to "unknown",
                ),
                expectedGeneration,
            )
            return
        }
        try {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                sendThermal(status, expectedGeneration)
            }
            // Stored before registering, so stopObserving can still try to remove it if a later
            // step in this block throws.
            thermalListener = listener
            powerManager.addThermalStatusListener(listener)
            // Sends the current status straight away so Flutter has a level before any change is
            // reported.
            sendThermal(powerManager.currentThermalStatus, expectedGeneration)
        } catch (e: RuntimeException) {
            emit(
                mapOf(
                    "kind" to "thermal",
                    "availability" to "unavailable",
                    "level" to "unknown",
                ),
                expectedGeneration,
            )
        }
    }

    private fun sendThermal(status: Int, expectedGeneration: Long) {
        // Folds the platform statuses into four levels; for example THERMAL_STATUS_MODERATE
        // becomes fair and SHUTDOWN becomes critical. Any value outside these constants maps to
        // unknown.
        val level = when (status) {
            PowerManager.THERMAL_STATUS_NONE -> "nominal"
            PowerManager.THERMAL_STATUS_LIGHT,
            PowerManager.THERMAL_STATUS_MODERATE -> "fair"
            PowerManager.THERMAL_STATUS_SEVERE -> "serious"
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
            else -> "unknown"
        }
        emit(
            mapOf(
                "kind" to "thermal",
                "availability" to "available",
                "level" to level,
            ),
            expectedGeneration,
        )
    }

    private fun observeDevices(expectedGeneration: Long) {
        try {
            val callback = object : AudioDeviceCallback() {
                // Both callbacks ignore the changed devices and resend the full current device
                // lists, tagged with what triggered the refresh.
                override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
                    sendDevices("devicesAdded", expectedGeneration)
                }

                override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
                    sendDevices("devicesRemoved", expectedGeneration)
                }
            }
            audioDeviceCallback = callback
            audioManager.registerAudioDeviceCallback(callback, mainHandler)
            // The first snapshot is tagged initial; later ones carry devicesAdded or
            // devicesRemoved.
            sendDevices("initial", expectedGeneration)
        } catch (e: RuntimeException) {
            sendDeviceUnavailable("unavailable", expectedGeneration)
        }
    }

    private fun sendDevices(reason: String, expectedGeneration: Long) {
        try {
            // Each list holds device kinds, not devices: mapped through portKind, deduplicated and
            // sorted alphabetically. For example, two built-in microphones plus a Bluetooth SCO
            // input give [bluetooth, microphone].
            val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .map { portKind(it.type) }
                .distinct()
                .sorted()
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .map { portKind(it.type) }
                .distinct()
                .sorted()
            emit(
                mapOf(
                    "kind" to "route",
                    "availability" to "available",
                    "scope" to "availableDevices",
                    "reason" to reason,
                    "inputs" to inputs,
                    "outputs" to outputs,
                ),
                expectedGeneration,
            )
        } catch (e: RuntimeException) {
            // A failure while querying devices replaces the snapshot with empty lists marked
            // unavailable.
            sendDeviceUnavailable("unavailable", expectedGeneration)
        }
    }

    /**
     * Reason is always unknown here and both lists are empty, so Flutter receives a route event
     * with the same shape as a normal snapshot.
     */
    private fun sendDeviceUnavailable(availability: String, expectedGeneration: Long) {
        emit(
            mapOf(
                "kind" to "route",
                "availability" to availability,
                "scope" to "availableDevices",
                "reason" to "unknown",
                "inputs" to emptyList<String>(),
                "outputs" to emptyList<String>(),
            ),
            expectedGeneration,
        )
    }

    /**
     * Groups several platform device types into one kind; any type not listed here, such as HDMI,
     * becomes unknown.
     */
    private fun portKind(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "microphone"
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> "line"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "receiver"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        else -> "unknown"
    }

    private fun stopObserving() {
        // Incrementing before unregistering also voids any emit already posted to mainHandler,
        // because it compares its stored generation with the new value.
        generation += 1
        eventSink = null
        // The thermal listener API exists only from Q, so removal uses the same check as
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalListener?.let {
                try {
                    powerManager.removeThermalStatusListener(it)
                } catch (e: RuntimeException) {
                    // 注销失败时忽略。
                }
            }
        }
        thermalListener = null
        audioDeviceCallback?.let {
            try {
                audioManager.unregisterAudioDeviceCallback(it)
            } catch (e: RuntimeException) {
                // 注销失败时忽略。
            }
        }
        audioDeviceCallback = null
    }

    private fun emit(payload: Map<String, Any?>, expectedGeneration: Long) {
        // Calls made off the main thread are posted again to the main handler, so the sink and the
        // sequence counter are only touched on the main thread.
        if (Looper.myLooper() !== Looper.getMainLooper()) {
            mainHandler.post { emit(payload, expectedGeneration) }
            return
        }
        val sink = eventSink ?: return
        // Drops events from an old subscription; a callback delivered after cancel carries a
        // generation lower than the current one.
        if (expectedGeneration != generation) return
        sequence += 1
        // Adds platform and sequence to every payload; on a key clash the added entries replace
        // those in payload.
        sink.success(payload + mapOf("platform" to "android", "sequence" to sequence))
    }
}
