// Example of the live-audio library: plays its caller (an executor, in-memory preferences, a capture that applies
// LiveSoundEffects to three simple effects and feeds PCM frames, a pusher that counts them).
// Arguments: the saved mode, then the modes to switch to in turn.
package examples

import com.tencent.live.audio.LiveSoundController
import com.tencent.live.audio.LiveSoundEffects
import java.util.concurrent.Executors

/** An effect that switches as asked. */
class SwitchEffect : LiveSoundEffects.Effect {
    private var enabled = false
    override fun hasControl() = true
    override fun setEnabled(enabled: Boolean): Int { this.enabled = enabled; return 0 }
    override fun isEnabled() = enabled
}

/** Applies the effects for its mode and feeds frames of silence while started. */
class EffectsCapture(private val mode: String, private val effects: LiveSoundEffects) : LiveSoundController.Capture {
    @Volatile private var sink: LiveSoundController.FrameSink? = null
    override fun start(sink: LiveSoundController.FrameSink) { effects.apply(mode); this.sink = sink }
    override fun applyMode(mode: String) = effects.apply(mode)
    override fun whenStopped(done: Runnable) = done.run()
    override fun stop() { sink = null }
    fun feed(frames: Int) = repeat(frames) { sink?.send(ByteArray(320)) }
}

/** Counts the frames it is sent while pushing. */
class CountingPusher : LiveSoundController.Pusher {
    @Volatile var pushing = false
    @Volatile var frames = 0
    override fun send(pcm: ByteArray): Int { frames++; return 0 }
    override fun isPushing() = pushing
    override fun customCapture(enabled: Boolean) = 0
    override fun startSdkMicrophone() = 0
    override fun stopSdkMicrophone() = 0
}

fun main(args: Array<String>) {
    val commands = Executors.newSingleThreadExecutor()
    var saved: String? = args.firstOrNull()
    val preferences = object : LiveSoundController.Preferences {
        override fun read() = saved
        override fun save(mode: String) { saved = mode }
    }
    var capture: EffectsCapture? = null
    val factory = object : LiveSoundController.CaptureFactory {
        override fun maySupport() = true
        override fun create(mode: String, fault: LiveSoundController.FaultListener) =
            EffectsCapture(mode, LiveSoundEffects(SwitchEffect(), SwitchEffect(), SwitchEffect())).also { capture = it }
    }
    val controller = LiveSoundController(commands, preferences, factory)
    val step = { label: String, run: (() -> Unit) -> Unit ->
        val done = java.util.concurrent.CountDownLatch(1)
        run { done.countDown() }
        done.await()
        println("$label -> ${controller.read().toWire()}")
    }
    val pusher = CountingPusher()
    val session = LiveSoundController.Session(pusher)
    println("new -> ${controller.read().toWire()}")
    step("start") { done -> controller.start(session) { println("start result $it"); done() } }
    capture?.feed(2)
    pusher.pushing = true
    capture?.feed(3)
    pusher.pushing = false
    println("frames pushed ${pusher.frames}, saved mode $saved")
    step("start another session") { done -> controller.start(LiveSoundController.Session(CountingPusher())) { println("busy result $it"); done() } }
    for (mode in args.drop(1)) step("setMode $mode") { done -> controller.setMode(mode) { println("reply ${it.toWire()}"); done() } }
    step("stop") { done -> controller.stop(session) { println("stop result $it"); done() } }
    step("destroy") { done -> controller.destroy(session) { done() } }
    step("close") { done -> controller.close { done() } }
    println("saved mode $saved")
    commands.shutdown()
}
