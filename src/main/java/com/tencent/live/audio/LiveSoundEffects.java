/*
 * Sets three audio effects for a sound mode. apply turns echo cancellation on, noise suppression
 * on only for STANDARD, and gain control off, reading each setting back to check it. It then
 * stores the mode and calls verify, which can run again later to confirm that all three are still
 * controlled and still match the mode.
 */
package com.tencent.live.audio;

public final class LiveSoundEffects {
    private final Effect echoCanceler;
    private final Effect noiseSuppressor;
    private final Effect gainControl;
    private volatile String mode;

    public interface Effect { boolean hasControl(); int setEnabled(boolean enabled); boolean isEnabled(); }

    public LiveSoundEffects(Effect echoCanceler, Effect noiseSuppressor, Effect gainControl) {
        this.echoCanceler = echoCanceler;
        this.noiseSuppressor = noiseSuppressor;
        this.gainControl = gainControl;
    }

    public void apply(String mode) throws LiveSoundController.Unsupported {
        if (!LiveSoundState.isMode(mode)) throw new LiveSoundController.Unsupported("invalid_mode");
        configure(echoCanceler, true);
        configure(noiseSuppressor, LiveSoundState.STANDARD.equals(mode));
        configure(gainControl, false);
        // Stored only after all three settings succeed; a failed configure leaves the previous
        // mode.
        this.mode = mode;
        verify();
    }

    public void verify() throws LiveSoundController.Unsupported {
        if (!echoCanceler.hasControl() || !noiseSuppressor.hasControl() || !gainControl.hasControl()
                || !echoCanceler.isEnabled() || gainControl.isEnabled()
                || noiseSuppressor.isEnabled() != LiveSoundState.STANDARD.equals(mode)) {
            throw new LiveSoundController.Unsupported("effect_control_lost");
        }
    }

    private static void configure(Effect effect, boolean enabled) throws LiveSoundController.Unsupported {
        if (!effect.hasControl() || effect.setEnabled(enabled) != 0 || effect.isEnabled() != enabled) {
            throw new LiveSoundController.Unsupported("audio_effects_unavailable");
        }
    }
}
