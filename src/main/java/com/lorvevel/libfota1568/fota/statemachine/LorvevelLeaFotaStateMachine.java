/*
 * Drives a firmware-over-the-air update through a fixed sequence of states. Each state starts a
 * step on the shared LorvevelLeaFotaMgr when entered, and moves on when the manager reports a
 * completed action. Progress arrives as MSG_COMPLETE messages carrying a LeaActionEnum, posted by
 * the listener registered in the constructor and by setConnectedDeviceRole. In single-device mode
 * the path is idle, agent query, agent transfer, agent commit, reconnection and final. With TWS
 * enabled, partner connect, partner query and partner transfer come after the agent transfer, and
 * the manager's host is switched between agent and partner. A Finish action from any non-idle
 * state returns the machine to idle.
 */
package com.lorvevel.libfota1568.fota.statemachine;

import android.os.Message;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.fota.LorvevelLeaFotaMgr;
import com.lorvevel.libfota1568.fota.actionEnum.LeaActionEnum;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblogger.LorvevelLogger;

public class LorvevelLeaFotaStateMachine extends StateMachine {
    private static String TAG = "LorvevelLeaFotaStateMachine";
    private State mIdleState = new IdleState();
    private State mAgentQueryState = new AgentQueryState();
    private State mAgentFotaState = new AgentFotaState();
    private State mConnectLeaPartnerState = new ConnectLeaPartnerState();
    private State mPartnerQueryState = new PartnerQueryState();
    private State mPartnerFotaState = new PartnerFotaState();
    private State mAgentCommitState = new AgentCommitState();
    private State mReconnectionState = new ReconnectionState();
    private State mFinalState = new FinalState();
    /**
     * Codes 0 to 8 are only posted by BaseState.exit as exitMsgId after a transition; no state
     * acts on any what value other than MSG_COMPLETE, so these only show up in the logs.
     */
    private static final int MSG_IDLE = 0;
    private static final int MSG_AGENT_QUERY = 1;
    private static final int MSG_AGENT_FOTA = 2;
    private static final int MSG_CONNECT_LEA_PARTNER = 3;
    private static final int MSG_PARTNER_QUERY = 4;
    private static final int MSG_PARTNER_FOTA = 5;
    private static final int MSG_AGENT_COMMIT = 6;
    private static final int MSG_RECONNECTION = 7;
    private static final int MSG_FINAL = 8;
    /**
     * MSG_COMPLETE (16) is the only what value the states react to; the listener and
     * setConnectedDeviceRole post it as the literal 16.
     */
    private static final int MSG_COMPLETE = 16;
    private static final int MSG_TIMEOUT = 17;
    private static final int MSG_DEVICE_CANCEL = 18;
    private static final int MSG_USER_CANCEL = 19;

    private LorvevelLeaFotaMgr mMgr;

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Set by start(...) from surpportTws; selects dual or single queries and transfers, and
     * whether the partner states are visited.
     */
    private boolean mIsTws = false;

    /**
     * Set when a PartnerFota completion arrives while still in AgentFotaState, letting
     * AgentCommitState proceed on the agent's disconnect alone; only start(...) clears it.
     */
    private boolean mIsTwsResume = false;

    /**
     * Set by an AgentReconnect action in ReconnectionState; cleared by an AgentDisconnect there or
     * by start(...).
     */
    private boolean mIsAgentReconnect = false;

    /**
     * Written from outside through setIsPartnerExisting and reset to false when the agent
     * reconnects, so the TWS final step needs it set again after that reconnect.
     */
    private boolean mIsPartnerExisting = false;

    /**
     * True only when the last role passed to setConnectedDeviceRole was exactly 64.
     */
    private boolean mCheckConnectedRolePass = false;


    /**
     * Field initializers, including the listener below, run before this body, so the listener is
     * non-null when registered. All nine states are added without a parent, and the machine starts
     * in IdleState, where it waits for the manager's Initialize completion.
     */
    public LorvevelLeaFotaStateMachine(String name, LorvevelLeaFotaMgr mgr) {
        super(name);
        mMgr = mgr;
        mMgr.registerLorvevelLeaStateListener(mLorvevelLeaFotaStatelistener);
        mMgr.initHost();
        addState(mIdleState, null);
        addState(mAgentQueryState, null);
        addState(mAgentFotaState, null);
        addState(mConnectLeaPartnerState, null);
        addState(mPartnerQueryState, null);
        addState(mPartnerFotaState, null);
        addState(mAgentCommitState, null);
        addState(mReconnectionState, null);
        addState(mFinalState, null);
        setInitialState(mIdleState);
        start();
    }

    /**
     * Wraps each action reported by the manager in a MSG_COMPLETE message (what 16), so the
     * current state handles it through processMessage rather than on the caller's thread.
     */
    private LorvevelLeaFotaStateListener mLorvevelLeaFotaStatelistener = new LorvevelLeaFotaStateListener() {
        @Override
        public void onStateUpdate(LeaActionEnum action) {
            gLogger.d(TAG, "onStateUpdate action: " + action);
            Message msg = new Message();
            msg.what = 16;
            msg.obj = action;
            sendMessage(msg);
        }
    };

    public LorvevelLeaFotaMgr getMgr(){
        return mMgr;
    }

    /**
     * Always posts a CheckConnectedRolePass completion, whether or not the role matched;
     * ReconnectionState reads the flag when that message arrives. For example, role 64 stores
     * true, while any other value such as 32 stores false and the message still goes out.
     */
    public final void setConnectedDeviceRole(int role) {
        mCheckConnectedRolePass = role == 64;
        gLogger.d(TAG, "mCheckConnectedRolePass = " + mCheckConnectedRolePass);
        LeaActionEnum action = LeaActionEnum.CheckConnectedRolePass;
        gLogger.d(TAG, "onStateUpdate action: " + action);
        Message msg = new Message();
        msg.what = 16;
        msg.obj = action;
        sendMessage(msg);
    }

    /**
     * Only stores the flag and posts nothing; in TWS mode it has to become true after the
     * AgentReconnect action, which clears it, and before the CheckConnectedRolePass message is
     * handled.
     */
    public final void setIsPartnerExisting(boolean isPartnerExisting) {
        mIsPartnerExisting = isPartnerExisting;
        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);
    }

    /**
     * Resets the per-run flags except mIsPartnerExisting and forwards the settings to the manager;
     * it requests no transition, so the machine stays in its current state.
     */
    public void start(int batteryThreshold, boolean isBackgroundDownload, boolean surpportTws,
                      boolean usingDualDfuService, int identifyMethod){
        gLogger.d(TAG, "lowBatteryThreshold = " + batteryThreshold);
        gLogger.d(TAG, "isBackground = " + isBackgroundDownload);
        gLogger.d(TAG, "mIsTws = " + surpportTws);

        mIsTws = surpportTws;
        mIsTwsResume = false;
        mIsAgentReconnect = false;
        mCheckConnectedRolePass = false;

        mMgr.init(batteryThreshold, isBackgroundDownload, surpportTws,
                usingDualDfuService, identifyMethod);
    }

    /**
     * Shared bookkeeping for every state: exitMsgId holds the code posted when the state is left,
     * and a positive value also marks that a transition has already been requested.
     */
    public class BaseState extends State {
        public volatile String stateName = "BaseState";
        public volatile int step = 0;
        volatile public int exitMsgId = -1;

        /**
         * Clearing exitMsgId here keeps the incoming state from being treated as already leaving,
         * which would make it defer every message.
         */
        @Override
        public void enter() {
            gLogger.d(TAG, "enter " + stateName);
            exitMsgId = -1;
            step = 0;
        }

        /**
         * The check here is >= 0, so MSG_IDLE (0) is still posted on exit, while the
         * processMessage guards use > 0 and therefore do not defer after a Finish.
         */
        @Override
        public final void exit() {
            gLogger.d(TAG, "exit " + stateName);
            if (exitMsgId >= 0) {
                gLogger.d(TAG, "sendMessage " + exitMsgId);
                sendMessage(LorvevelLeaFotaStateMachine.this.obtainMessage(exitMsgId));
            }
        }
    }

    public class IdleState extends BaseState {

        public IdleState() {
            stateName = "IdleState";
        }

        /**
         * In TWS mode, points the manager back at the agent, because a Finish from a partner state
         * comes here with the partner still selected.
         */
        @Override
        public final void enter() {
            super.enter();
            if (mIsTws) {
                mMgr.switchHost(AgentPartnerEnum.AGENT);
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "IdleState message: " + msg.what);
            // Once a positive exitMsgId shows a transition was requested, later messages go to
            // deferMessage instead of being handled again by this state; every state below uses
            // the same guard.
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "IdleState _exitMsgID:" + exitMsgId);
                return true;
            }

            // Only the manager's Initialize completion starts a run; any other message is consumed
            // and ignored.
            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Initialize) {
                exitMsgId = MSG_AGENT_QUERY;
                transitionTo(mAgentQueryState);
            }
            gLogger.d(TAG, "IdleState msg HANDLED");
            return true;
        }
    }

    public class AgentQueryState extends BaseState {

        public AgentQueryState() {
            stateName = "AgentQueryState";
        }

        /**
         * Queries dual or single update info depending on mIsTws; the result comes back as an
         * AgentQuery completion.
         */
        @Override
        public final void enter() {
            super.enter();
            if (mIsTws) {
                mMgr.queryDualFotaInfo();
            } else {
                mMgr.querySingleFotaInfo();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "AgentQueryState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "AgentQueryState _exitMsgID:" + exitMsgId);
                return true;
            }

            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.AgentQuery) {
                exitMsgId = MSG_AGENT_FOTA;
                transitionTo(mAgentFotaState);
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.AgentFota) {
                if (mIsTws) {
                    exitMsgId = MSG_CONNECT_LEA_PARTNER;
                    transitionTo(mConnectLeaPartnerState);
                }
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "AgentQueryState msg HANDLED");
            return true;
        }
    }

    public class AgentFotaState extends BaseState {

        public AgentFotaState() {
            stateName = "AgentFotaState";
        }

        /**
         * Calls setConnectionPriority on the host's GattController with 2 and then 0 before the
         * transfer; the cast requires the host's physical layer to be a GattController.
         * mIsLeaPartnerRunning is cleared here and set only in PartnerFotaState.
         */
        @Override
        public final void enter() {
            super.enter();
            ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(2);
            ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(0);
            mMgr.mIsLeaPartnerRunning = false;
            if (mIsTws) {
                mMgr.startDualFotaExt();
            } else {
                mMgr.startSingleFotaExt();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "AgentFotaState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "AgentFotaState _exitMsgID:" + exitMsgId);
                return true;
            }

            // In TWS the agent transfer is followed by the partner's, with priority set to 2
            // before leaving; in single mode it goes directly to commit.
            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.AgentFota) {
                if (mIsTws) {
                    ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(2);
                    exitMsgId = MSG_CONNECT_LEA_PARTNER;
                    transitionTo(mConnectLeaPartnerState);
                } else {
                    exitMsgId = MSG_AGENT_COMMIT;
                    transitionTo(mAgentCommitState);
                }
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.PartnerFota) {
                gLogger.d(TAG, "mIsTwsResume:" + mIsTwsResume);
                mIsTwsResume = true;
                exitMsgId = MSG_AGENT_COMMIT;
                transitionTo(mAgentCommitState);
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "AgentFotaState msg HANDLED");
            return true;
        }
    }

    public class ConnectLeaPartnerState extends BaseState {

        public ConnectLeaPartnerState() {
            stateName = "ConnectLeaPartnerState";
        }

        /**
         * Asks the manager to connect the partner; a PartnerConnect completion moves on to
         * querying it.
         */
        @Override
        public final void enter() {
            super.enter();
            mMgr.connectLeaPartnerDevice();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "ConnectLeaPartnerState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "ConnectLeaPartnerState _exitMsgID:" + exitMsgId);
                return true;
            }

            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.PartnerConnect) {
                exitMsgId = MSG_PARTNER_QUERY;
                transitionTo(mPartnerQueryState);
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "ConnectLeaPartnerState msg HANDLED");
            return true;
        }
    }

    public class PartnerQueryState extends BaseState {

        public PartnerQueryState() {
            stateName = "PartnerQueryState";
        }

        /**
         * Switches the host to the partner first, so this single-device query and the following
         * transfer run against the partner.
         */
        @Override
        public final void enter() {
            super.enter();
            mMgr.switchHost(AgentPartnerEnum.PARTNER);
            mMgr.querySingleFotaInfo();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "PartnerQueryState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "PartnerQueryState _exitMsgID:" + exitMsgId);
                return true;
            }

            // Moves to PartnerFotaState but posts MSG_PARTNER_QUERY on exit; as with the other
            // exit codes, no state acts on it.
            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.PartnerQuery) {
                exitMsgId = MSG_PARTNER_QUERY;
                transitionTo(mPartnerFotaState);
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "PartnerQueryState msg HANDLED");
            return true;
        }
    }

    public class PartnerFotaState extends BaseState {

        public PartnerFotaState() {
            stateName = "PartnerFotaState";
        }

        /**
         * Repeats the agent's priority sequence, then runs a single-device transfer on the partner
         * host with mIsLeaPartnerRunning set.
         */
        @Override
        public final void enter() {
            super.enter();
            ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(2);
            ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(0);
            mMgr.mIsLeaPartnerRunning = true;
            mMgr.startSingleFotaExt();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "PartnerFotaState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "PartnerFotaState _exitMsgID:" + exitMsgId);
                return true;
            }

            // After the partner finishes, commit runs; AgentCommitState switches the host back to
            // the agent on entry.
            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.PartnerFota) {
                ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(2);
                exitMsgId = MSG_AGENT_COMMIT;
                transitionTo(mAgentCommitState);
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "PartnerFotaState msg HANDLED");
            return true;
        }
    }

    public class AgentCommitState extends BaseState {
        /**
         * Disconnect flags accumulated across messages while waiting for the commit; both are
         * cleared on each entry.
         */
        private boolean mIsAgentDisconnected = false;
        private boolean mIsPartnerDisconnected = false;

        public AgentCommitState() {
            stateName = "AgentCommitState";
        }

        /**
         * In TWS, returns the host to the agent and repeats the priority sequence before starting
         * the ping timer; single mode only starts the ping timer.
         */
        @Override
        public final void enter() {
            super.enter();
            mIsAgentDisconnected = false;
            mIsPartnerDisconnected = false;
            if (mIsTws) {
                mMgr.switchHost(AgentPartnerEnum.AGENT);
                ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(2);
                ((GattController) mMgr.getHost().getPhysical()).setConnectionPriority(0);
                mMgr.mIsLeaPartnerRunning = false;
                mMgr.startPingTimerTask();
            } else {
                mMgr.startPingTimerTask();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "AgentCommitState message: " + msg.what + ", obj: " + msg.obj);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "AgentCommitState _exitMsgID:" + exitMsgId);
                return true;
            }

            // Disconnect notifications only set flags; the test below runs after every message
            // against the accumulated flags.
            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.AgentDisconnect) {
                mIsAgentDisconnected = true;
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.PartnerDisconnect) {
                mIsPartnerDisconnected = true;
            }

            // Leaves for reconnection when TWS and both sides have disconnected, when TWS was
            // resumed and the agent disconnected, or when single mode and the agent disconnected.
            // For example, TWS without resume receiving AgentDisconnect and then PartnerDisconnect
            // transitions on the second message.
            if((mIsTws && mIsAgentDisconnected && mIsPartnerDisconnected)
                    ||
                    ((mIsTws && mIsTwsResume && mIsAgentDisconnected))
                    ||
                    (!mIsTws && mIsAgentDisconnected)){
                exitMsgId = MSG_RECONNECTION;
                transitionTo(mReconnectionState);
            }

            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "AgentCommitState msg HANDLED");
            return true;
        }
    }

    public class ReconnectionState extends BaseState {
        public ReconnectionState() {
            stateName = "ReconnectionState";
        }

        /**
         * Adds nothing to the base reset; this state just waits for reconnect, disconnect and
         * role-check messages.
         */
        @Override
        public final void enter() {
            super.enter();
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "ReconnectionState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "ReconnectionState _exitMsgID:" + exitMsgId);
                return true;
            }

            gLogger.d(TAG, "ReconnectionState mIsPartnerExisting:" + mIsPartnerExisting);

            // In single mode an AgentReconnect is enough to finish; in TWS it only records the
            // reconnect and clears mIsPartnerExisting, so the partner must be reported again
            // afterwards.
            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.AgentReconnect) {
                mIsAgentReconnect = true;
                mIsPartnerExisting = false;
                gLogger.d(TAG, "ReconnectionState mIsAgentReconnect = true");
                gLogger.d(TAG, "ReconnectionState reset mIsPartnerExisting = false");
                if (!mIsTws) {
                    exitMsgId = MSG_FINAL;
                    transitionTo(mFinalState);
                }
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.AgentDisconnect) {
                mIsAgentReconnect = false;
                gLogger.d(TAG, "ReconnectionState mIsAgentReconnect = false");
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.CheckConnectedRolePass) {

                // TWS completes only when all four flags hold at the moment the role-check message
                // is handled; otherwise the machine stays here for another check. For example,
                // reconnect, then setIsPartnerExisting(true), then setConnectedDeviceRole(64)
                // reaches FinalState, while role 32 stays here.
                if (mIsTws && mIsPartnerExisting && mIsAgentReconnect && mCheckConnectedRolePass) {
                    exitMsgId = MSG_FINAL;
                    transitionTo(mFinalState);
                }
            } else if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "ReconnectionState msg HANDLED");
            return true;
        }
    }

    public class FinalState extends BaseState {

        public FinalState() {
            stateName = "FinalState";
        }

        /**
         * Re-queries the update info after reconnection, dual or single according to mIsTws; the
         * machine then remains here until a Finish returns it to idle.
         */
        @Override
        public final void enter() {
            super.enter();
            exitMsgId = -1;
            if (mIsTws) {
                mMgr.queryDualFotaInfo();
            } else {
                mMgr.querySingleFotaInfo();
            }
        }

        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG, "FinalState message: " + msg.what);
            if (exitMsgId > 0) {
                deferMessage(msg);
                gLogger.d(TAG, "FinalState _exitMsgID:" + exitMsgId);
                return true;
            }

            if (msg.what == MSG_COMPLETE && msg.obj == LeaActionEnum.Finish) {
                exitMsgId = MSG_IDLE;
                transitionTo(mIdleState);
            }
            gLogger.d(TAG, "FinalState msg HANDLED");
            return true;
        }
    }
}
