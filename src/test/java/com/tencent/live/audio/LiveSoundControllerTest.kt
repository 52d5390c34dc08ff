/*
 * Tests LiveSoundController, which runs start, stop, destroy, close and mode changes as tasks on
 * an executor it is given and reports its state through read. Rig plays every collaborator: it
 * queues those tasks until drain runs them in order, keeps the saved mode, and serves as capture
 * factory, capture and frame pusher. Each test queues calls, drains, then compares a summary of
 * support, selected mode, active mode, phase and failure. Fallbacks are checked by making the
 * factory throw or by firing the fault listener that the controller handed to create.
 */
package com.tencent.live.audio

import com.tencent.live.audio.LiveSoundController.Session
import examples.SwitchEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executor

/** The caller's side: queued commands, preferences, the capture factory and its capture, and the pusher. */
private class Rig : LiveSoundController.Pusher, LiveSoundController.CaptureFactory, LiveSoundController.Capture, LiveSoundController.Preferences {
    /**
     * Tasks only queue here and nothing runs before drain, so tests can stack several commands
     * before any of them takes effect.
     */
    val tasks = ArrayDeque<Runnable>()
    val commands = Executor { tasks.add(it) }
    /**
     * The middle effect is kept as noiseSuppressor; standard mode is expected to turn it on.
     */
    val noiseSuppressor = SwitchEffect()
    val effects = LiveSoundEffects(SwitchEffect(), noiseSuppressor, SwitchEffect())
    val calls = mutableListOf<String>()
    /**
     * What save stores and read returns; null means no mode has been saved.
     */
    var saved: String? = null
    /**
     * When false, a controller built afterwards reads as unsupported with
     * audio_effects_unavailable.
     */
    var supported = true
    /**
     * While false, frames from the sink are not passed on to send.
     */
    var pushing = false
    var frames = 0
    /**
     * When set, create throws it: a plain exception leads to the SDK microphone fallback, while
     * Unsupported fails the start.
     */
    var createError: Exception? = null
    var sink: LiveSoundController.FrameSink? = null
    var fault: LiveSoundController.FaultListener? = null
    val results = mutableListOf<Int>()

    override fun read() = saved
    override fun save(mode: String) { saved = mode }
    override fun maySupport() = supported
    /**
     * Returns Rig itself as the capture and keeps the fault listener so tests can report faults
     * through it.
     */
    override fun create(mode: String, fault: LiveSoundController.FaultListener): LiveSoundController.Capture {
        createError?.let { throw it }
        this.fault = fault
        return this
    }
    /**
     * Each capture start resets the effects to original and keeps the sink the controller hands
     * over.
     */
    override fun start(sink: LiveSoundController.FrameSink) { effects.apply("original"); this.sink = sink; calls += "start" }
    override fun applyMode(mode: String) = effects.apply(mode)
    /**
     * Runs done at once, so a stop completes within the same drain.
     */
    override fun whenStopped(done: Runnable) = done.run()
    override fun stop() { calls += "stop" }
    override fun send(pcm: ByteArray): Int { frames++; return 0 }
    override fun isPushing() = pushing
    /**
     * These SDK calls only record their names and return 0, so tests check the order of the calls.
     */
    override fun customCapture(enabled: Boolean) = 0.also { calls += "custom $enabled" }
    override fun startSdkMicrophone() = 0.also { calls += "sdk mic" }
    override fun stopSdkMicrophone() = 0.also { calls += "sdk mic stop" }

    /**
     * Rig fills both roles after the executor; the tests also build each Session over Rig.
     */
    fun controller() = LiveSoundController(commands, this, this)
    /**
     * Starts and drains at once, recording each start result code in results.
     */
    fun start(controller: LiveSoundController, session: Session) = controller.start(session) { results += it }.also { drain() }
    fun drain() { while (tasks.isNotEmpty()) tasks.removeFirst().run() }
}

class LiveSoundControllerTest {
    /**
     * Orders the state fields so that whole states compare as lists.
     */
    private fun LiveSoundState.summary() = listOf(supported, selectedMode, activeMode, phase, failure)

    @Test
    fun startActivatesCaptureThatPushesFramesAndSavesTheMode() {
        val rig = Rig().apply { saved = "Standard" }
        val controller = rig.controller()
        // The saved Standard is not a valid mode, since mode names are case-sensitive, so the
        // selection starts at original.
        assertEquals(listOf(true, "original", null, "idle", null), controller.read().summary())
        val session = Session(rig)
        rig.start(controller, session)
        assertEquals(listOf(true, "original", "original", "active", null), controller.read().summary())
        // Custom capture is switched on before the capture starts, and the active mode is saved.
        assertEquals(listOf("custom true", "start"), rig.calls)
        assertEquals("original", rig.saved)
        val sink = rig.sink!!
        // The first frame is dropped because the pusher is not yet pushing; only the second
        // reaches send.
        sink.send(ByteArray(4))
        rig.pushing = true
        sink.send(ByteArray(4))
        assertEquals(1, rig.frames)
        // A second session started while one is active gets BUSY, after the first start's 0.
        rig.start(controller, Session(rig))
        assertEquals(listOf(0, LiveSoundController.BUSY), rig.results)

        val replies = mutableListOf<LiveSoundState>()
        // Both changes run in one drain: loud fails with invalid_mode in its reply while standard
        // stays selected, and the next read shows no failure.
        listOf("standard", "loud").forEach { controller.setMode(it) { reply -> replies += reply } }
        rig.drain()
        assertTrue(rig.noiseSuppressor.isEnabled)
        assertEquals(listOf(true, "standard", "standard", "active", "invalid_mode"), replies[1].summary())
        assertEquals(listOf(true, "standard", "standard", "active", null), controller.read().summary())
        assertEquals("standard", rig.saved)
        // After stop the old sink answers CANCELLED and the active mode clears, but standard stays
        // selected.
        controller.stop(session) { rig.results += it }
        rig.drain()
        assertEquals(LiveSoundController.CANCELLED, sink.send(ByteArray(4)))
        assertEquals(listOf(true, "standard", null, "idle", null), controller.read().summary())
    }

    @Test
    fun withoutCaptureOnlyTheSelectionChangesAndUnsupportedFactoriesSaySo() {
        val rig = Rig()
        val controller = rig.controller()
        // With no capture, setMode changes only the selection and saves nothing.
        controller.setMode("standard") {}
        rig.drain()
        assertEquals(listOf(true, "standard", null, "idle", null), controller.read().summary())
        assertEquals(null, rig.saved)
        rig.supported = false
        assertEquals(listOf(false, "original", null, "unsupported", "audio_effects_unavailable"), rig.controller().read().summary())
    }

    @Test
    fun stopDestroyAndCloseCancelQueuedStartsAndTearDown() {
        val rig = Rig()
        val controller = rig.controller()
        val first = Session(rig)
        // Stop and destroy queued behind each start cancel it before it runs; this start on the
        // destroyed second session and the earlier two all answer CANCELLED, and the capture never
        // starts.
        controller.start(first) { rig.results += it }
        controller.stop(first) {}
        val second = Session(rig)
        controller.start(second) { rig.results += it }
        controller.destroy(second) {}
        rig.drain()
        rig.start(controller, second)
        assertEquals(List(3) { LiveSoundController.CANCELLED }, rig.results)
        assertFalse("start" in rig.calls)

        rig.start(controller, first)
        var closed = false
        // close stops the capture, returns the phase to idle and then runs its callback.
        controller.close { closed = true }
        rig.drain()
        assertTrue(closed)
        assertEquals("stop", rig.calls.last())
        assertEquals("idle", controller.read().phase)
    }

    @Test
    fun captureFaultsAndFailedStartsFallBackAsWritten() {
        val rig = Rig()
        val controller = rig.controller()
        val session = Session(rig)
        rig.start(controller, session)
        // audio_route_unsupported counts as unsupported: support turns false and the selection
        // falls back to original.
        rig.fault!!.failed("audio_route_unsupported")
        rig.drain()
        assertEquals(listOf(false, "original", null, "unsupported", "audio_route_unsupported"), controller.read().summary())
        // Even with support reported false, a new start runs; capture_overrun only sets phase
        // failed, and another start returns to active.
        rig.start(controller, session)
        rig.fault!!.failed("capture_overrun")
        rig.drain()
        assertEquals(listOf("failed", "capture_overrun"), controller.read().summary().drop(3))
        rig.start(controller, session)
        assertEquals("active", controller.read().phase)
        controller.stop(session) {}
        rig.drain()

        rig.calls.clear()
        // A plain exception from create turns custom capture off and starts the SDK microphone,
        // yet read reports unsupported with capture_start_failed, and a later stop stops that
        // microphone.
        rig.createError = IllegalStateException("no mic")
        rig.start(controller, session)
        assertEquals(listOf("custom false", "sdk mic"), rig.calls)
        assertEquals(listOf(false, "original", null, "unsupported", "capture_start_failed"), controller.read().summary())
        controller.stop(session) {}
        rig.drain()
        assertEquals("sdk mic stop", rig.calls.last())

        // Unsupported from create gets no fallback: the start answers FAILED and its reason
        // becomes the failure.
        rig.createError = LiveSoundController.Unsupported("microphone_permission_required")
        rig.results.clear()
        rig.start(controller, session)
        assertEquals(listOf(LiveSoundController.FAILED), rig.results)
        assertEquals("microphone_permission_required", controller.read().failure)
    }

    @Test
    fun effectsRaiseWhenControlIsMissingOrDrifts() {
        // Runs the block and returns the reason of any Unsupported it throws, or null.
        val raised = { block: () -> Unit -> try { block(); null } catch (error: LiveSoundController.Unsupported) { error.reason } }
        val noControl = object : LiveSoundEffects.Effect by SwitchEffect() { override fun hasControl() = false }
        assertEquals("audio_effects_unavailable", raised { LiveSoundEffects(noControl, SwitchEffect(), SwitchEffect()).apply("original") })
        val noise = SwitchEffect()
        val effects = LiveSoundEffects(SwitchEffect(), noise, SwitchEffect())
        // Mode names are case-sensitive, so Standard is invalid while standard applies.
        assertEquals("invalid_mode", raised { effects.apply("Standard") })
        assertEquals(null, raised { effects.apply("standard") })
        // Turning the noise suppressor off outside the effects makes verify report
        // effect_control_lost.
        noise.setEnabled(false)
        assertEquals("effect_control_lost", raised { effects.verify() })
    }
}
