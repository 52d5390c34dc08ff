package com.mellaza.app

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Launches MainActivity under Robolectric and plays its Dart side through the engine stand-in. */
class AppHarness(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val dart get() = activity.flutterEngine!!.dartExecutor.dart

    /** What the platform invoked on Dart: channel, method, arguments. */
    val toDart = mutableListOf<Triple<String, String, Any?>>()

    init {
        dart.onMethod = { channel, method, arguments -> toDart += Triple(channel, method, arguments); null }
    }

    /** Calls a platform method; the returned list collects its reply envelope when one comes. */
    fun send(channel: String, method: String, arguments: Any? = null): List<List<*>?> {
        val replies = mutableListOf<List<*>?>()
        dart.call(channel, method, arguments) { replies += it }
        idle()
        return replies
    }

    /** Calls a platform method and returns its reply envelope once the main looper has run; fails if none came. */
    fun call(channel: String, method: String, arguments: Any? = null): List<*>? =
        send(channel, method, arguments).also { check(it.size == 1) { "no reply to $channel $method" } }[0]

    /** The activities started since the last look, oldest first. */
    fun started(): List<Intent> = generateSequence { shadowOf(activity.application).nextStartedActivity }.toList().asReversed()

    /** Lets real time and the main looper run until [done] holds, for at most 5 s: for background threads. */
    fun awaitUntil(done: () -> Boolean) {
        val deadline = System.nanoTime() + 5_000_000_000
        while (!done() && System.nanoTime() < deadline) { Thread.sleep(10); idle() }
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
