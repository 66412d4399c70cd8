/*
 * Keeps a share mode state both as an enum and as a byte. Each constructor derives one form from
 * the other, and both fields are final.
 */
package com.lorvevel.sdk.api.message;

/**
 * The share mode state: the device's state byte, or the outcome of setting it.
 */
public class LorvevelShareModeInfo {

    public enum ShareModeState {
        STATE_OFF,
        STATE_ON,
        STATE_SET_SUCCESS,
        STATE_SET_FAIL
    }

    private final ShareModeState state;
    private final byte value;

    public LorvevelShareModeInfo(ShareModeState state) {
        this.state = state;
        this.value = (byte) state.ordinal();
    }

    /**
     * Maps the byte to the state with that ordinal, e.g. 1 gives STATE_ON and 3 gives
     * STATE_SET_FAIL. Any value outside 0..3, such as 4 or -1, keeps the byte but leaves the state
     * null.
     */
    public LorvevelShareModeInfo(byte value) {
        this.value = value;
        this.state = value >= 0 && value < ShareModeState.values().length ? ShareModeState.values()[value] : null;
    }

    public ShareModeState getState() {
        return state;
    }

    public byte getValue() {
        return value;
    }
}
