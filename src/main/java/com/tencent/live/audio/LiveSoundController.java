/*
 * Runs a live stream's sound-effect capture for one owning session at a time. start, setMode,
 * stop, destroy, close and capture faults each queue work on the commands executor, and only those
 * tasks touch the capture, owner and microphone fields. read() can return the immutable snapshot
 * in the volatile state field to any thread. Each Session has a revision counter: callers take a
 * snapshot of it, and stop and destroy raise it before queuing, so an in-flight start or fault
 * task sees the change and backs out. When custom capture cannot start, start may fall back to the
 * pusher's own SDK microphone.
 */
package com.tencent.live.audio;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class LiveSoundController {
    /**
     * Result codes for Integer completions, where 0 means success; start can also pass on any
     * nonzero code returned by startSdkMicrophone.
     */
    public static final int CANCELLED = -3;
    public static final int FAILED = -1;
    public static final int BUSY = -6;

    private final Executor commands;
    private final Preferences preferences;
    private final CaptureFactory factory;
    /**
     * Always replaced with a new snapshot, never changed in place, so a reader on another thread
     * sees one consistent value.
     */
    private volatile LiveSoundState state;
    /**
     * Set only by close; it is checked before queuing and again inside the tasks that were already
     * queued.
     */
    private volatile boolean closed;
    /**
     * capture, owner, ownerRevision and sdkMicrophone are read and written only inside tasks on
     * commands. capture is non-null while custom capture runs, and also after a stop that threw,
     * which leaves the reference in place.
     */
    private Capture capture;
    private Session owner;
    /**
     * The owner's revision when it took ownership, so setMode can tell that the owner has since
     * been stopped or destroyed.
     */
    private int ownerRevision;
    /**
     * True while the owner runs on the SDK microphone fallback instead of custom capture.
     */
    private boolean sdkMicrophone;

    public LiveSoundController(Executor commands, Preferences preferences, CaptureFactory factory) {
        this.commands = commands;
        this.preferences = preferences;
        this.factory = factory;
        String saved = preferences.read();
        // A missing or unknown saved value falls back to ORIGINAL; for example, null or "loud"
        // gives "original".
        String mode = LiveSoundState.isMode(saved) ? saved : LiveSoundState.ORIGINAL;
        boolean supported = factory.maySupport();
        state = new LiveSoundState(supported, mode, null, supported ? LiveSoundState.IDLE : LiveSoundState.UNSUPPORTED,
                supported ? null : "audio_effects_unavailable");
    }

    public LiveSoundState read() { return state; }

    public void start(Session session, Completion<Integer> completion) {
        // The revision snapshot below is taken on the caller's thread. If a stop follows right
        // away, the count goes from 4 to 5 before this task runs, so the task sees 5 != 4 and
        // completes with CANCELLED.
        if (closed || session.destroyed) { completion.complete(CANCELLED); return; }
        int revision = session.revision.get();
        commands.execute(() -> {
            if (cancelled(session, revision)) { completion.complete(CANCELLED); return; }
            // Another owner gets BUSY and nothing changes. For the same owner, a FAILED phase
            // means full teardown comes first so the retry starts clean, while running capture or
            // SDK microphone makes start a no-op that returns 0.
            if (owner != null) {
                if (owner != session) { completion.complete(BUSY); return; }
                if (LiveSoundState.FAILED.equals(state.phase)) {
                    if (!stopOwnedSafely()) { completion.complete(FAILED); return; }
                }
                else if (capture != null || sdkMicrophone) { completion.complete(0); return; }
            }
            // Ownership is taken before any setup work, so a cancellation or fault during startup
            // can still tear it down.
            owner = session; ownerRevision = revision;
            String mode = state.selectedMode;
            state = new LiveSoundState(factory.maySupport(), mode, null, LiveSoundState.STARTING, null);
            try {
                if (!factory.maySupport()) throw new Unsupported("audio_effects_unavailable");
                // Custom capture cannot be switched on while the pusher is already pushing, unless
                // it was enabled earlier.
                if (session.pusher.isPushing() && !session.customEnabled) throw new Unsupported("restart_required");
                // The fault listener is bound to this session and revision, so faults from a
                // capture that has gone stale are ignored.
                capture = factory.create(mode, reason -> onCaptureFault(session, revision, reason));
                // Cancellation is checked again after each step that may block (create,
                // custom-capture switch, start), and any hit releases ownership.
                if (cancelled(session, revision)) {
                    stopOwnedSafely();
                    completion.complete(CANCELLED);
                    return;
                }
                // customEnabled records the pusher setting, so later starts skip this call.
                if (!session.customEnabled) {
                    if (session.pusher.customCapture(true) != 0) throw new Unsupported("custom_capture_unavailable");
                    session.customEnabled = true;
                }
                // Once the session is cancelled the sink returns CANCELLED for every frame; while
                // the pusher is not pushing, frames are dropped and 0 is returned.
                capture.start(frame -> cancelled(session, revision) ? CANCELLED
                        : session.pusher.isPushing() ? session.pusher.send(frame) : 0);
                if (cancelled(session, revision)) {
                    stopOwnedSafely();
                    completion.complete(CANCELLED);
                    return;
                }
                // The mode is saved as a preference only once capture is actually running.
                state = new LiveSoundState(true, mode, mode, LiveSoundState.ACTIVE, null);
                preferences.save(mode);
                completion.complete(0);
            } catch (Exception error) {
                // If the capture cannot be stopped, the state stays FAILED with
                // capture_stop_timeout and ownership is kept, so the same session's next start
                // retries teardown.
                if (!stopCaptureSafely()) { completion.complete(FAILED); return; }
                if (cancelled(session, revision)) {
                    stopOwnedSafely();
                    completion.complete(CANCELLED);
                    return;
                }
                // Exceptions other than Unsupported are reported as capture_start_failed.
                String reason = error instanceof Unsupported ? ((Unsupported) error).reason : "capture_start_failed";
                // Fall back to the SDK's own microphone when custom capture can be switched off.
                int result = FAILED;
                try {
                    // The fallback is skipped when the failure was a missing microphone permission
                    // or when the pusher is pushing, and it also needs customCapture(false) to
                    // return 0; the result of startSdkMicrophone becomes the completion code.
                    if (!"microphone_permission_required".equals(reason) && !session.pusher.isPushing()
                            && session.pusher.customCapture(false) == 0) {
                        session.customEnabled = false;
                        result = session.pusher.startSdkMicrophone();
                    }
                } catch (RuntimeException ignored) {
                    // If the fallback throws, result stays FAILED.
                    reason = "capture_start_failed";
                }
                sdkMicrophone = result == 0;
                if (cancelled(session, revision)) {
                    stopOwnedSafely();
                    completion.complete(CANCELLED);
                    return;
                }
                // The phase is UNSUPPORTED even when the fallback worked, and failure still holds
                // the custom-capture reason. Ownership is kept only while the SDK microphone runs,
                // so that stop or destroy can turn it off.
                state = new LiveSoundState(false, mode, null, LiveSoundState.UNSUPPORTED, reason);
                if (!sdkMicrophone) owner = null;
                completion.complete(result);
            }
        });
    }

    public void setMode(String mode, Completion<LiveSoundState> completion) {
        // Once closed, the caller gets the current state back without any task being queued.
        if (closed) { completion.complete(state); return; }
        commands.execute(() -> {
            // Closed after this task was queued: the reply is the idle cancelled one that a
            // cancelled owner gets below, and close's own task clears the stored state.
            if (closed) {
                completion.complete(new LiveSoundState(state.supported, state.selectedMode,
                        null, LiveSoundState.IDLE, "cancelled"));
                return;
            }
            // An invalid mode is answered with a copy marked invalid_mode; the stored state stays
            // as it was.
            if (!LiveSoundState.isMode(mode)) {
                completion.complete(new LiveSoundState(state.supported, state.selectedMode, state.activeMode,
                        state.phase, "invalid_mode"));
                return;
            }
            // With no effect support, or while on the SDK microphone, the request is ignored and
            // nothing is saved.
            if (!state.supported || sdkMicrophone) { completion.complete(state); return; }
            // A stale owner is answered with an idle cancelled snapshot that is not stored;
            // teardown is left to the task that stop or destroy queues after raising the revision.
            if (owner != null && cancelled(owner, ownerRevision)) {
                completion.complete(new LiveSoundState(state.supported, state.selectedMode,
                        null, LiveSoundState.IDLE, "cancelled"));
                return;
            }
            // With no capture running, only selectedMode changes; the preference is saved when a
            // later start makes the mode active.
            if (capture == null) {
                state = new LiveSoundState(true, mode, null, LiveSoundState.IDLE, null);
                completion.complete(state);
                return;
            }
            try {
                // The old selectedMode is kept while applyMode runs, so a failure below reports
                // the mode that was in effect before.
                state = new LiveSoundState(true, state.selectedMode, null, LiveSoundState.STARTING, null);
                capture.applyMode(mode);
                // If the owner was cancelled during applyMode, everything is torn down and the
                // reply is the state after teardown.
                if (owner != null && cancelled(owner, ownerRevision)) {
                    stopOwnedSafely();
                    completion.complete(state);
                    return;
                }
                state = new LiveSoundState(true, mode, mode, LiveSoundState.ACTIVE, null);
                preferences.save(mode);
            } catch (Exception error) {
                // If stopping fails, the reply is the FAILED state that stopCaptureSafely stored.
                // Otherwise the capture is gone but ownership stays, and the state becomes
                // UNSUPPORTED.
                if (!stopCaptureSafely()) { completion.complete(state); return; }
                String reason = error instanceof Unsupported ? ((Unsupported) error).reason : "mode_change_failed";
                state = new LiveSoundState(false, state.selectedMode, null, LiveSoundState.UNSUPPORTED, reason);
            }
            completion.complete(state);
        });
    }

    public void stop(Session session, Completion<Integer> completion) {
        // Raised on the caller's thread before queuing, so start tasks still pending and this
        // session's frame sink already see the cancellation.
        session.revision.incrementAndGet();
        // Only the owning session triggers teardown; any other session gets 0. A result of FAILED
        // means teardown failed and ownership remains.
        commands.execute(() -> completion.complete(owner == session && !stopOwnedSafely() ? FAILED : 0));
    }

    public void destroy(Session session, Runnable done) {
        // Unlike stop, this flag cancels every later start and check for the session for good.
        session.destroyed = true;
        session.revision.incrementAndGet();
        commands.execute(() -> {
            // Done right away when the session is not the owner or teardown worked; the rest
            // handles a failed teardown.
            if (owner != session || stopOwnedSafely()) { done.run(); return; }
            Capture current = capture;
            // With no capture left, the failure came from stopping the SDK microphone, so
            // ownership is dropped anyway and the state keeps capture_stop_failed.
            if (current == null) {
                done.run();
                sdkMicrophone = false;
                owner = null;
                return;
            }
            // The capture's own stop threw, so teardown is tried again once it reports being
            // stopped. The retry runs on commands and tears down only if the session still owns,
            // while done runs either way. After close, or if commands rejects the task, the
            // capture is stopped directly on the callback's thread.
            current.whenStopped(() -> {
                Runnable close = () -> {
                    current.stop();
                    done.run();
                };
                if (closed) { close.run(); return; }
                try {
                    commands.execute(() -> {
                        if (owner == session) stopOwnedSafely();
                        done.run();
                    });
                } catch (RejectedExecutionException ignored) {
                    close.run();
                }
            });
        });
    }

    public void close(Runnable after) {
        // Set before queuing, so checks made before queuing and tasks already queued see it; the
        // queued teardown runs after those tasks.
        closed = true;
        commands.execute(() -> { stopOwnedSafely(); after.run(); });
    }

    /**
     * True once the controller is closed, the session is destroyed, or its revision has moved
     * since the snapshot.
     */
    private boolean cancelled(Session session, int revision) {
        return closed || session.destroyed || session.revision.get() != revision;
    }

    private void onCaptureFault(Session session, int revision, String reason) {
        // Checked on the reporting thread to avoid queuing, and again inside the task, since state
        // may change in between.
        if (closed || cancelled(session, revision)) return;
        commands.execute(() -> {
            // Only the capture is stopped and ownership stays. If the stop fails, the state stays
            // FAILED with capture_stop_timeout.
            if (owner != session || cancelled(session, revision) || !stopCaptureSafely()) return;
            // Route and control-loss faults become UNSUPPORTED. Any other fault gives FAILED,
            // which makes the same session's next start tear down fully first.
            boolean unsupported = "audio_route_unsupported".equals(reason)
                    || "effect_control_lost".equals(reason);
            state = new LiveSoundState(false, state.selectedMode, null,
                    unsupported ? LiveSoundState.UNSUPPORTED : LiveSoundState.FAILED, reason);
        });
    }

    private void stopCapture() {
        if (capture == null) return;
        // The field is cleared only after stop returns, so a stop that throws leaves the reference
        // for a later retry.
        capture.stop(); capture = null;
    }

    /**
     * Returns false and records FAILED with capture_stop_timeout when stop throws a
     * RuntimeException.
     */
    private boolean stopCaptureSafely() {
        try {
            stopCapture();
            return true;
        } catch (RuntimeException error) {
            state = new LiveSoundState(false, state.selectedMode, null,
                    LiveSoundState.FAILED, "capture_stop_timeout");
            return false;
        }
    }

    private boolean stopOwnedSafely() {
        // The capture is stopped first, so its failure shows up as capture_stop_timeout and the
        // stopCapture inside stopOwned does nothing. An SDK microphone stop failure gives
        // capture_stop_failed and leaves owner and sdkMicrophone unchanged.
        if (!stopCaptureSafely()) return false;
        try {
            stopOwned();
            return true;
        } catch (RuntimeException error) {
            state = new LiveSoundState(false, state.selectedMode, null,
                    LiveSoundState.FAILED, "capture_stop_failed");
            return false;
        }
    }

    private void stopOwned() {
        stopCapture();
        if (owner != null && sdkMicrophone && owner.pusher.stopSdkMicrophone() != 0) {
            throw new IllegalStateException("sdk_microphone_stop_failed");
        }
        sdkMicrophone = false;
        owner = null;
        // After release, selectedMode is kept and the phase is worked out again from the factory's
        // current support.
        boolean supported = factory.maySupport();
        state = new LiveSoundState(supported, state.selectedMode, null,
                supported ? LiveSoundState.IDLE : LiveSoundState.UNSUPPORTED,
                supported ? null : "audio_effects_unavailable");
    }

    public interface Completion<T> { void complete(T value); }
    /**
     * maySupport is asked at construction, on each start and on each teardown. An Unsupported
     * thrown by create gives its reason to the state.
     */
    public interface CaptureFactory { boolean maySupport(); Capture create(String mode, FaultListener fault) throws Exception; }
    public interface FaultListener { void failed(String reason); }
    /**
     * whenStopped is what destroy uses to retry teardown after stop threw.
     */
    public interface Capture { void start(FrameSink sink) throws Exception; void applyMode(String mode) throws Exception; void whenStopped(Runnable done); void stop(); }
    public interface FrameSink { int send(byte[] pcm); }
    public interface Preferences { String read(); void save(String mode); }
    /**
     * The controller treats 0 from customCapture and the SDK microphone calls as success.
     */
    public interface Pusher extends FrameSink { boolean isPushing(); int customCapture(boolean enabled); int startSdkMicrophone(); int stopSdkMicrophone(); }
    /**
     * revision is raised by stop and destroy. customEnabled follows the custom-capture setting as
     * the controller last left it. destroyed is volatile because it is set on the caller's thread
     * and read inside tasks.
     */
    public static final class Session { final AtomicInteger revision = new AtomicInteger(); final Pusher pusher; boolean customEnabled; volatile boolean destroyed; public Session(Pusher pusher) { this.pusher = pusher; } }
    /**
     * reason is the text copied into LiveSoundState.failure.
     */
    public static final class Unsupported extends Exception { public final String reason; public Unsupported(String reason) { super(reason); this.reason = reason; } }
}
