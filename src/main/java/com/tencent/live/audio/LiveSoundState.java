/*
 * An immutable snapshot of the controller's sound state, with string constants for the two modes
 * and the phases. toWire flattens it into a five-key map.
 */
package com.tencent.live.audio;

import java.util.HashMap;
import java.util.Map;

public final class LiveSoundState {
    public static final String ORIGINAL = "original";
    public static final String STANDARD = "standard";
    public static final String IDLE = "idle";
    public static final String STARTING = "starting";
    public static final String ACTIVE = "active";
    public static final String FAILED = "failed";
    public static final String UNSUPPORTED = "unsupported";

    public final boolean supported;
    public final String selectedMode;
    /**
     * Non-null only while a mode is really running, that is, in the ACTIVE snapshots.
     */
    public final String activeMode;
    public final String phase;
    public final String failure;

    public LiveSoundState(boolean supported, String selectedMode, String activeMode,
                          String phase, String failure) {
        this.supported = supported;
        this.selectedMode = selectedMode;
        this.activeMode = activeMode;
        this.phase = phase;
        this.failure = failure;
    }

    /**
     * Null fields stay as null values, which HashMap accepts, so every key is always present.
     */
    public Map<String, Object> toWire() {
        Map<String, Object> value = new HashMap<>();
        value.put("supported", supported);
        value.put("selectedMode", selectedMode);
        value.put("activeMode", activeMode);
        value.put("phase", phase);
        value.put("failure", failure);
        return value;
    }

    /**
     * Only the two mode constants pass; null gives false, since the call is made on the constant.
     */
    public static boolean isMode(String value) {
        return ORIGINAL.equals(value) || STANDARD.equals(value);
    }
}
