package com.lorvevel.libutils.Common;

/**
 * One key-map entry: the gesture and the action bound to it.
 */
public class LorvevelGestureInfo {
    private int mGestureId;
    private int mActionId;

    public LorvevelGestureInfo(int gestureId, int actionId) {
        mGestureId = gestureId;
        mActionId = actionId;
    }

    public final int getGestureId() {
        return mGestureId;
    }

    public final void setGestureId(int gestureId) {
        mGestureId = gestureId;
    }

    public final int getActionId() {
        return mActionId;
    }

    public final void setActionId(int actionId) {
        mActionId = actionId;
    }
}
