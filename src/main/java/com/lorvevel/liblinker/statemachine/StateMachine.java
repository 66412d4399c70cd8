package com.lorvevel.liblinker.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A hierarchical state machine on its own handler thread. Messages go to the current state and, if
 * it does not handle them, up to its parents. A transitionTo asked for while processing takes
 * effect after the message: states are exited up to the common ancestor, entered down to the
 * destination, and deferred messages then go to the front of the queue in their original order.
 */
public class StateMachine {
    private static final int SM_INIT = -1;

    public LorvevelLogger sLogger = LorvevelLogger.getInstance();
    private final Handler mHandler;
    private final HashMap<State, State> mParents = new HashMap<>();
    private final ArrayList<Message> mDeferred = new ArrayList<>();
    private State mInitialState;
    private volatile State mCurrentState;
    private State mDestState;

    protected StateMachine(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMsg(msg);
            }
        };
    }

    public final void setLogger(LorvevelLogger logger) {
        sLogger = logger;
    }

    public final void addState(State state, State parent) {
        mParents.put(state, parent);
    }

    public final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    /** Enters the initial state (and its parents) on the machine's thread. */
    public void start() {
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(SM_INIT));
    }

    /** The initial state until the machine has started. */
    public final State getCurrentState() {
        return mCurrentState != null ? mCurrentState : mInitialState;
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    public final void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /** Only while processing a message: moves to the state after it. */
    public final void transitionTo(State destState) {
        mDestState = destState;
    }

    /** Only while processing a message: keeps a copy until the next state change. */
    public final void deferMessage(Message msg) {
        mDeferred.add(Message.obtain(msg));
    }

    /** Called on the machine's thread when quit() stops it. */
    public void onHalting() {
    }

    /** Stops the machine's thread after the messages already queued. */
    public final void quit() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onHalting();
                Looper.myLooper().quitSafely();
            }
        });
    }

    private void processMsg(Message msg) {
        if (msg.what == SM_INIT && mCurrentState == null) {
            mDestState = mInitialState;
        } else {
            State state = mCurrentState;
            while (state != null && !state.processMessage(msg)) {
                state = mParents.get(state);
            }
        }
        performTransitions();
    }

    private void performTransitions() {
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            ArrayList<State> destPath = new ArrayList<>();
            for (State s = dest; s != null; s = mParents.get(s)) {
                destPath.add(0, s);
            }
            ArrayList<State> currentPath = new ArrayList<>();
            for (State s = mCurrentState; s != null; s = mParents.get(s)) {
                currentPath.add(0, s);
            }
            int common = 0;
            while (common < destPath.size() && common < currentPath.size()
                    && destPath.get(common) == currentPath.get(common) && destPath.get(common) != dest) {
                common++;
            }
            for (int i = currentPath.size() - 1; i >= common; i--) {
                currentPath.get(i).exit();
            }
            for (int i = common; i < destPath.size(); i++) {
                mCurrentState = destPath.get(i);
                destPath.get(i).enter();
            }
            mCurrentState = dest;
            for (int i = mDeferred.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferred.get(i));
            }
            mDeferred.clear();
        }
    }
}
