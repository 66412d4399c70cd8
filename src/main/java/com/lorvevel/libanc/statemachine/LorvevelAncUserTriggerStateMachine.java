/*
 * Runs an ANC user-trigger measurement and coefficient update on one earbud, or on an agent and
 * its partner when mIsTws is set. It sends byte commands through mMgr.getHost().send and reacts to
 * replies that receiveData wraps in RaceStructure and posts as MSG_GET_RESPONSE. States advance
 * through CheckScenario, RecordPz, RecordSzGetPzData and GetSzData, then go to Calculate or
 * straight to UpdateCoef or RestoreCoef, and end in FinishState. A user stop, a device terminate
 * or the per-state Timer jumps to FinishState instead. Progress for each earbud lives in two
 * AncUserTriggerInfo objects, and the flags set along the way pick the status code that
 * notifyResult hands to the listener.
 */
package com.lorvevel.libanc.statemachine;

import android.os.Message;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.statemachine.State;
import com.lorvevel.liblinker.statemachine.StateMachine;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LorvevelAncUserTriggerStateMachine extends StateMachine {
    /**
     * Result code reported by notifyResult. It stays -1 until FinishState or its device-terminate
     * path picks one of the CODE_ values, and it keeps its old value if no flag in FinishState's
     * priority chain matches.
     */
    private int                             mStatusCode             = -1;
    private static String                   TAG                     = "AncUserTriggerStateMachine";
    /**
     * Message ids for the states' processMessage. BaseState.exit posts the step ids 1 to 6 through
     * _exitMsgID after each transition, but only CalculateState has a case for one of them (4).
     * The others pass through each switch and are only logged as handled.
     */
    private static final int                MSG_CHECK_SCENARIO      = 0;
    private static final int                MSG_RECORD_PZ           = 1;
    private static final int                MSG_RECORD_SZ_GET_PZ_DATA = 2;
    private static final int                MSG_GET_SZ_DATA         = 3;
    private static final int                MSG_CALCULATE           = 4;
    private static final int                MSG_RESTORE_COEF        = 5;
    private static final int                MSG_UPDATE_COEF         = 4;
    private static final int                MSG_FINISH              = 6;
    private static final int                MSG_GET_RESPONSE        = 16;
    private static final int                MSG_TIMEOUT             = 32;
    private static final int                MSG_TERMINATE           = 33;
    private static final int                MSG_USER_STOP           = 34;
    /**
     * Per-state timeouts in milliseconds. startStateTimer passes them to Timer.schedule when each
     * state is entered, and when one elapses StateTimeoutTask posts MSG_TIMEOUT.
     */
    private static final int                TIMEOUT_CHECK_SCENARIO  = 5000;
    private static final int                TIMEOUT_RECORD_PZ       = 5000;
    private static final int                TIMEOUT_RECORD_SZ_GET_PZ_DATA = 10000;
    private static final int                TIMEOUT_GET_SZ_DATA     = 5000;
    private static final int                TIMEOUT_CALCULATE       = 20000; // 20 seconds
    private static final int                TIMEOUT_RESTORE_COEF    = 4000;
    private static final int                TIMEOUT_UPDATE_COEF     = 4000;
    private static final int                TIMEOUT_FINISH          = 5000;
    /**
     * Written into byte 9 of genRecordRequestCmd and compared with payload byte 3 of 0x0E16
     * replies, which separates a record reply from a data-request reply.
     */
    private int RECORD_ACTION               = 0;
    private int REQUEST_ACTION              = 1;
    /**
     * Written into byte 10 of genRecordRequestCmd and compared with payload byte 4 of 0x0E16
     * replies, which separates Pz traffic from Sz traffic.
     */
    private int DATA_TYPE_PZ                    = 0;
    private int DATA_TYPE_SZ                    = 1;
    /**
     * Status codes passed to AncUserTriggerSettings.setStatus. Codes 0 to 4 need mIsUpdateCoef, so
     * they only come out of a flow that reached UpdateCoefState. Codes 10 to 17 name why the flow
     * stopped or failed. FinishState picks one in a fixed priority order.
     */
    private static final int                CODE_UPDATE_NEW_COEFFICIENT     = 0;
    private static final int                CODE_RESTORE_FACTORY_COEFFICIENT   = 1;
    private static final int                CODE_CHOOSE_TO_DEFAULT_FILTER   = 2;
    private static final int                CODE_MISMATCHED_EAR_TIPS        = 3;
    private static final int                CODE_LOOSE_WEARING              = 4;
    private static final int                CODE_TERMINATE_BY_USER          = 10;
    private static final int                CODE_TERMINATE_BY_DEVICE        = 11;
    private static final int                CODE_CHECK_SCENARIO_ERROR       = 12;
    private static final int                CODE_SILENCE_ENVIRONMENT_ERROR  = 13;
    private static final int                CODE_COMMAND_RESPONSE_ERROR     = 14;
    private static final int                CODE_DATA_ERROR                 = 15;
    private static final int                CODE_TIMEOUT                    = 16;
    private static final int                CODE_CALCULATE_FAIL             = 17;
    /**
     * Only one state timer exists at a time: startStateTimer cancels the previous Timer before
     * creating a new one, and notifyResult cancels it through stopRspTimer.
     */
    private Timer                           mTimerForStateTimeout;
    private TimerTask                    mTimeoutTaskForStateTimeout;
    /**
     * Progress labels handed to the listener's onStateUpdate when the RecordPz, GetSzData,
     * Calculate, RestoreCoef and UpdateCoef states are entered.
     */
    public static String STEP_RECORD = "Recording...";
    public static String STEP_RECEIVE_DATA = "Receiving data...";
    public static String STEP_CAL_COEF = "Calculating ANC coefficient...";
    public static String STEP_RESTORE_COEF = "Restoring ANC coefficient...";
    public static String STEP_UPDATE_COEF = "Updating ANC coefficient...";
    /**
     * One instance per state, all registered as top-level states in the constructor. Every
     * transition moves forward through these, and FinishState never transitions out.
     */
    private State                           mCheckScenarioState     = new CheckScenarioState();
    private State                           mRecordPzState          = new RecordPzState();
    private State                           mRecordSzGetPzDataState = new RecordSzGetPzDataState();
    private State                           mGetSzDataState         = new GetSzDataState();
    private State                           mCalculateState         = new CalculateState();
    private State                           mRestoreCoefState       = new RestoreCoefState();
    private State                           mUpdateCoefState        = new UpdateCoefState();
    private State                           mFinishState            = new FinishState();
    private LorvevelLogger                    gLogger                 = LorvevelLogger.getInstance();
    private LorvevelAncMgr                    mMgr                    = null;
    /**
     * Two bytes that genRelayCmd copies into every relayed command. They are assigned only when
     * isTws is true. Every partner send either checks mIsTws or runs only for partner replies,
     * which receiveData drops outside TWS mode.
     */
    private byte[]                          mDst                    = null;
    /**
     * Picks the side for the agent's values in notifyResult: true reports agent data as right and
     * partner data as left, false the reverse.
     */
    private boolean                         mIsTws                  = false;
    private boolean                         mIsAgentRight           = false;
    private LorvevelAncUserTriggerStateListener mListener           = null;
    /**
     * Outcome flags set as states fail or choose a fallback. Nothing clears them within one
     * machine, and FinishState turns them into mStatusCode by checking them in a fixed order.
     */
    private boolean mIsChechScenarioFail   = false;
    private boolean mIsWrongData = false;
    private boolean mIsTerminateByUser = false;
    private boolean mIsRecordPzFail = false;
    private boolean mIsCmdStatusFail = false;
    private boolean mIsTimeout = false;
    private boolean mIsDeviceTerminate = false;
    private boolean mIsCalculateFail = false;
    private boolean mIsUpdateCoef = false;
    private boolean mIsRestoreCoef = false;
    private boolean mIsChooseToDefaultFilter = false;
    private boolean mIsMismatchedEarTips = false;
    private boolean mIsLooseWearing = false;
    /**
     * Set just before notifyResult runs. After that, FinishState's enter and processMessage return
     * at once, so the listener gets at most one result per machine.
     */
    private boolean mIsFlowFinished     = false;
    /**
     * mAgentInfo holds replies passed in with isPartner false, and mPartnerInfo holds those with
     * isPartner true. Outside TWS mode the partner object keeps its defaults, for example every
     * status at -1.
     */
    private AncUserTriggerInfo mAgentInfo = null;
    private AncUserTriggerInfo mPartnerInfo  = null;
    /**
     * Millisecond timestamps cut to int. Only their differences are used: for each step in
     * mTimeReport and for the total time logged in notifyResult.
     */
    private int mInitTime = 0;
    private int mPreTime = 0;
    /**
     * Read from AncUserTriggerUtils on entering CalculateState. A value of 1 together with a
     * mobileStatus of 2 on either side switches the result to the default filter.
     */
    private int mRestoreOnStatus = -1;
    /**
     * Label of the step currently being timed. recordTimeTag writes it with its elapsed time into
     * mTimeReport and replaces it with the next label, so it starts as the initial state's step.
     */
    private String mPreAction = "CheckScenario";
    private String mTimeReport = "Time Report\n";
    /**
     * Filter indexes. The current index comes from byte 9 of the 0x0901 reply, the default from
     * the UT status reply, and the target from the update reply. The final index is taken from the
     * agent's ancFilterIndex once ANC-on is confirmed, and it is reported as -1 if that never
     * happens.
     */
    private int mCurrentAncIndex = -1;
    private int mTargetAncIndex = -1;
    private int mDefaultAncIndex = -1;
    private int mFinalAncIndex = -1;
    /**
     * Builds the machine and starts it at the end, with CheckScenarioState as the initial state,
     * which arms a 5 s timer on entry. That state sends nothing itself, so the flow advances only
     * as replies are fed in through receiveData. mgr must be non-null, and in TWS mode
     * getAwsPeerDst() must give a raw destination of at least two bytes.
     */
    public LorvevelAncUserTriggerStateMachine(String businessName, LorvevelAncMgr mgr, boolean isTws, boolean isAgentRight, LorvevelAncUserTriggerStateListener listener) {
        super(businessName);
        // Both timestamps start here, so the first recordTimeTag entry measures from construction.
        mInitTime = (int) System.currentTimeMillis();
        mPreTime = (int) System.currentTimeMillis();
        mMgr = mgr;
        mIsTws = isTws;
        if(isTws) {
            mDst = mMgr.getAwsPeerDst().toRaw();
        }
        mIsAgentRight = isAgentRight;
        mListener = listener;
        mAgentInfo = new AncUserTriggerInfo();
        mPartnerInfo = new AncUserTriggerInfo();
        addState(mCheckScenarioState, null);
        addState(mRecordPzState, null);
        addState(mRecordSzGetPzDataState, null);
        addState(mGetSzDataState, null);
        addState(mCalculateState, null);
        addState(mRestoreCoefState, null);
        addState(mUpdateCoefState, null);
        addState(mFinishState,null);
        setInitialState(mCheckScenarioState);
        this.start();
    }
    /**
     * Wakes any thread waiting on this machine's monitor once it halts. receiveData is
     * synchronized on the same monitor.
     */
    @Override
    public final void onHalting() {
        gLogger.d(TAG,"halting");
        synchronized (this) {
            notifyAll();
        }
    }
    /**
     * Entry point for raw packets from the agent (isPartner false) or the relayed partner. It
     * drops partner packets outside TWS mode and any packet type other than 0x5B or 0x5D.
     * Device-terminate notifications become MSG_TERMINATE. Everything else is posted as
     * MSG_GET_RESPONSE for the current state to handle or defer.
     */
    public final synchronized void receiveData(boolean isPartner, byte[] value) {
        gLogger.d(TAG,String.format(Locale.US,"(%s) receiveData: %s", isPartner? "partner" : "agent", Converter.byte2HexStr(value)));
        // The packet is parsed before any filtering, so value must hold at least 7 bytes or the
        // RaceStructure constructor throws out of this method.
        RaceStructure raceStructure = new RaceStructure(isPartner, value);
        if (isPartner && !mIsTws) {
            return;
        }
        // only response (0x5B) and notification (0x5D) packets are handled
        if(raceStructure.getPacketType() != 0x5B
            && raceStructure.getPacketType() != 0x5D)
            return;
        // A 0x0E13 notification whose payload byte 12 is 10 carries a terminate reason in payload
        // byte 14. Reason 6, logged as STOP, is dropped. Any other reason, e.g. 2 logged as ESCO,
        // sets mIsDeviceTerminate before posting MSG_TERMINATE, so FinishState.enter sees the
        // flag. Every state except FinishState answers that message by moving to FinishState.
        // Other 0x0E13 notifications continue to the normal path below.
        if(raceStructure.getPacketType() == 0x5D && raceStructure.getCommandId() == 0x0E13) {
            gLogger.d(TAG,"getAncUserTriggerNotification: "+Converter.byte2HexStr(value));
            byte[] payload = raceStructure.getPayload();
            if(payload.length >= 15 && payload[12] == 10) {
                byte reason = payload[14];
                if(reason == 6) {
                    gLogger.d(TAG,String.format(Locale.US,"skip device terminate notification: %s", getTerminateReason(reason)));
                    return;
                }else {
                    gLogger.d(TAG,String.format(Locale.US,"device terminate notification: %s", getTerminateReason(reason)));
                    mIsDeviceTerminate = true;
                    Message m = new Message();
                    m.what = MSG_TERMINATE;
                    sendMessage(m);
                    return;
                }
            }
        }
        Message m = new Message();
        m.what = MSG_GET_RESPONSE;
        m.obj = raceStructure;
        sendMessage(m);

    }
    /**
     * Log label for a terminate reason byte. A value of 4, anything above 6 and any negative byte
     * come back as UNKNOWN.
     */
    private String getTerminateReason(byte reason) {
        switch(reason) {
            case 0x00:
                return String.format(Locale.US,"Partner Terminate");
            case 0x01:
                return String.format(Locale.US,"A2DP");
            case 0x02:
                return String.format(Locale.US,"ESCO");
            case 0x03:
                return String.format(Locale.US,"RHO");
            case 0x05:
                return String.format(Locale.US,"OTHER");
            case 0x06:
                return String.format(Locale.US,"STOP");
            default:
                return String.format(Locale.US,"UNKNOWN");
        }
    }
    /**
     * Builds the fixed 16-byte restore command. It carries no per-earbud data, so agent and
     * partner get the same bytes, with the partner copy wrapped by genRelayCmd. RestoreCoefState
     * waits for 0x0E14 replies to it.
     */
    private byte[] genRestoreCoefCmd(boolean isPartner) {
        byte[] cmd = new byte[]{(byte) 0x05, (byte) 0x5A, (byte) 0x0C
                , (byte) 0x00, (byte) 0x14, (byte) 0x0E
                , (byte) 0x00
                , (byte) 0x02
                , (byte) 0x13, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
                , (byte) 0x12, (byte) 0x00, (byte) 0x00};
        if(isPartner)
            return genRelayCmd(cmd);
        else
            return cmd;
    }
    /**
     * Builds a 208-byte update command: a 16-byte fixed header, then the side's uuThrd as 4 bytes
     * from Converter.intToByteArray, then the first 188 bytes of its resultCoef. Byte 2 follows
     * the length rule genRelayCmd uses, 208 - 4 = 204 = 0xCC, so it must change if the array size
     * changes. resultCoef must already be set, by CalculateState or getDefaultCoef, and hold at
     * least 188 bytes, or arraycopy throws.
     */
    private byte[] genUpdateCoefCmd(boolean isPartner) {
        byte[] cmd = new byte[16 + 4 + 188];
        int idx = 0;
        cmd[idx] = (byte) 0x05; idx++;
        cmd[idx] = (byte) 0x5A; idx++;
        cmd[idx] = (byte) (0xCC); idx++;
        cmd[idx] = (byte) 0x00; idx++;
        cmd[idx] = (byte) 0x14; idx++;
        cmd[idx] = (byte) 0x0E; idx++;
        cmd[idx] = (byte) 0x00; idx++;
        cmd[idx] = (byte) 0x02; idx++;
        cmd[idx] = (byte) 0x11; idx++;
        cmd[idx] = (byte) 0x02; idx++;
        cmd[idx] = (byte) 0x00; idx++;
        cmd[idx] = (byte) 0x00; idx++;
        cmd[idx] = (byte) 0x00; idx++;
        cmd[idx] = (byte) 0x12; idx++;
        cmd[idx] = (byte) 0xC0; idx++;
        cmd[idx] = (byte) 0x00; idx++;

        if(isPartner) {
            System.arraycopy(Converter.intToByteArray(mPartnerInfo.uuThrd), 0, cmd, idx, 4); idx += 4;
            System.arraycopy(mPartnerInfo.resultCoef, 0, cmd, idx, 188); idx += 188;
            return genRelayCmd(cmd);
        }else {
            System.arraycopy(Converter.intToByteArray(mAgentInfo.uuThrd), 0, cmd, idx, 4); idx += 4;
            System.arraycopy(mAgentInfo.resultCoef, 0, cmd, idx, 188); idx += 188;
            return cmd;
        }
    }
    /**
     * Chooses the ANC-on command from the agent's ancFilterIndex. By this point that index holds
     * the target from UpdateCoefState, the default from RestoreCoefState, or the current index
     * from CheckScenarioState. Indexes 1 to 4 give an 11-byte command with byte 8 set to the index
     * and byte 9 left at 0. Indexes 9 to 11 set byte 9 to 4, so index 10 yields bytes 8 and 9 =
     * 0x0A, 0x04. Any other index gives a 9-byte form. The command is sent to the agent only.
     */
    private byte[] genAncOnCmd() {
        int ancFilterIndex = mAgentInfo.ancFilterIndex;
        byte[] cmd;
        if(ancFilterIndex == 1 || ancFilterIndex == 2 || ancFilterIndex == 3 || ancFilterIndex == 4) {
            cmd = new byte[]{ 0x05, 0x5A, 0x07, 0x00, 0x06, 0x0E, 0x00, 0x0A, 0x00, 0x00, (byte)0x01 };
            cmd[8] = (byte) ancFilterIndex;
        }else if(ancFilterIndex == 9 || ancFilterIndex == 10 || ancFilterIndex == 11) {
            cmd = new byte[]{ 0x05, 0x5A, 0x07, 0x00, 0x06, 0x0E, 0x00, 0x0A, 0x00, 0x04, (byte)0x01 };
            cmd[8] = (byte) ancFilterIndex;
        }else {
            cmd = new byte[]{ 0x05, 0x5A, 0x05, 0x00, 0x06, 0x0E, 0x00, 0x0B, (byte)0x01 };
        }
        return cmd;
    }
    /**
     * Fixed 9-byte command; the partner copy is wrapped by genRelayCmd.
     */
    private byte[] genAncOffCmd(boolean isPartner) {
        byte[] cmd = new byte[]{0x05, 0x5A, 0x05, 0x00, 0x06, 0x0E, 0x00, 0x0B, (byte) 0x01};
        if(isPartner)
            return genRelayCmd(cmd);
        else
            return cmd;
    }
    // wraps a command so that the agent relays it to the partner
    private byte[] genRelayCmd(byte[] cmd) {
        // Output layout: bytes 0-1 repeat the 0x05 0x5A lead bytes every builder uses, bytes 2-3
        // hold cmd.length + 4 low byte first, bytes 4-5 are fixed, bytes 6-7 are the two mDst
        // bytes, and the inner command follows from byte 8. For the 8-byte start/end command this
        // gives a 16-byte packet with bytes 2-3 = 12, 0. mDst must be set, which happens only in
        // TWS mode.
        byte[] relayCmd = new byte[8 + cmd.length];
        relayCmd[0] = 0x05;
        relayCmd[1] = (byte) 0x5A;
        relayCmd[2] = (byte) ((cmd.length + 4) & 0xFF);
        relayCmd[3] = (byte) (((cmd.length + 4) >> 8) & 0xFF);
        relayCmd[4] = 0x01;
        relayCmd[5] = 0x0D;
        relayCmd[6] = mDst[0];
        relayCmd[7] = mDst[1];
        System.arraycopy(cmd, 0, relayCmd, 8, cmd.length);
        return relayCmd;
    }
    /**
     * Builds the 8-byte flow command with the action in byte 7. CheckScenarioState sends 0 to
     * every side, then sends 1 once each side reports clear-flow done, and FinishState sends 0
     * again. The states treat a 0x0E13 notification with payload bytes 12 and 13 = 15, 0 as done
     * after action 0, and 15, 1 as done after action 1.
     */
    private byte[] genStartEndUTCmd(boolean isPartner, byte action) {
        byte[] cmd = new byte[]{0x05, 0x5A, 0x04, 0x00, 0x13, 0x0E, 0x02, (byte) 0x00};
        cmd[7] = action;
        if(isPartner)
            return genRelayCmd(cmd);
        else
            return cmd;
    }
    /**
     * Builds the 12-byte record/request command: byte 9 = action, byte 10 = data type, byte 11 =
     * packet index, each cut to a byte, so index 256 would be sent as 0. For example, (false,
     * REQUEST_ACTION, DATA_TYPE_PZ, 3) gives bytes 9-11 = 1, 0, 3. The states match 0x0E16 replies
     * by payload bytes 3 and 4 against the same action and type, and match data packets by payload
     * byte 5 against the requested index.
     */
    private byte[] genRecordRequestCmd(boolean isPartner, int action, int dataType, int packetIndex) {
        byte[] cmd = new byte[]{0x05, 0x5A, 0x08, 0x00, 0x16, 0x0E, 0x02, 0x03
                                , (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        cmd[9] = (byte) action;
        cmd[10] = (byte) dataType;
        cmd[11] = (byte) packetIndex;
        if(isPartner)
            return genRelayCmd(cmd);
        else
            return cmd;
    }
    /**
     * Same 12-byte layout as genRecordRequestCmd, with bytes 9-11 = 2, 0, 1. CheckScenarioState
     * recognizes its 0x0E16 reply by payload byte 3 being 2 and reads the default filter index
     * from payload byte 10.
     */
    private byte[] genGetUtStatusCmd(boolean isPartner) {
        byte[] cmd = new byte[]{(byte) 0x05, (byte) 0x5A, (byte) 0x08, (byte) 0x00, (byte) 0x16, (byte) 0x0E, (byte) 0x02, (byte) 0x03, (byte) 0x00, (byte) 0x02, (byte) 0x00, (byte) 0x01};
        if(isPartner)
            return genRelayCmd(cmd);
        else
            return cmd;
    }
    /**
     * Common bookkeeping for every state. A state that decides to leave stores the next step id in
     * _exitMsgID and calls transitionTo. From then on its processMessage defers every message
     * instead of acting on it, and exit posts that id to the machine. Each enter calls logEnter
     * first, which clears the id left from an earlier visit.
     */
    public abstract class BaseState extends State {
        public volatile String         stateName = "BaseState";
        public volatile int stepCount = 0;
        /**
         * -1 means the state is staying. exit posts the id when it is 0 or more, while
         * processMessage defers only when it is above 0; every value the states assign is 1 or
         * more.
         */
        public volatile int _exitMsgID = -1;
        public final void logEnter()
        {
            gLogger.d(TAG,"enter "+stateName);
            _exitMsgID = -1;
            stepCount = 0;
        }
        @Override
        public abstract void enter();
        @Override
        public final void exit() {
            gLogger.d(TAG,"exit "+stateName);
            if(_exitMsgID >= 0) {
                gLogger.d(TAG,"sendMessage "+_exitMsgID);
                sendMessage(obtainMessage(_exitMsgID));
            }
        }

        @Override
        public abstract boolean processMessage(Message msg);
    }
    /**
     * First step of the flow. On the 0x0901 reply it stores the current filter index and asks the
     * agent for UT status. On the UT status reply it stores the default index and sends action 0
     * to every side. Each clear-flow notification marks its side, and once all sides are clear
     * action 1 is sent; each check-scenario notification marks its side. When every side is both
     * clear and checked, the state moves to RecordPzState. A non-zero status goes to FinishState
     * with mIsChechScenarioFail set.
     */
    public class CheckScenarioState extends BaseState {
        public CheckScenarioState() {
            stateName = "CheckScenarioState";
        }
        @Override
        public final void enter() {
            logEnter();
            startStateTimer(TIMEOUT_CHECK_SCENARIO);
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"CheckScenarioState message: "+msg.what);
            // Once a transition is pending, every message is deferred instead of being acted on by
            // this state.
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"CheckScenarioState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    // Replies for other commands are deferred, not dropped.
                    if(raceStructure.getCommandId() != 0x0E13
                        && raceStructure.getCommandId() != 0x0901
                        && raceStructure.getCommandId() != 0x0E16) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for CheckScenarioState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    // Failure check. For 0x0901 the status is raw byte 8, which is payload byte 1;
                    // for the other ids it is the status byte at offset 6. A 0x0901 reply shorter
                    // than 9 bytes is not checked.
                    if((raceStructure.getCommandId() == 0x0901 && raceStructure.getRaw().length >= 9 && raceStructure.getRaw()[8] != 0)
                        || (raceStructure.getCommandId() != 0x0901 && raceStructure.getStatus() != 0)){
                        mIsChechScenarioFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    // Raw byte 9 is the current filter index, read as a signed byte, so values
                    // above 127 become negative. It seeds both sides' ancFilterIndex before the UT
                    // status request goes to the agent only.
                    if(raceStructure.getCommandId() == 0x0901 && raceStructure.getRaw().length >= 10) {
                        mCurrentAncIndex = raceStructure.getRaw()[9];
                        gLogger.d(TAG,String.format(Locale.US,"CheckScenarioState: mCurrentAncIndex=%d", mCurrentAncIndex));
                        mAgentInfo.ancFilterIndex = mCurrentAncIndex;
                        mPartnerInfo.ancFilterIndex = mCurrentAncIndex;
                        gLogger.d(TAG,String.format("CheckScenarioState: get UT status"));
                        mMgr.getHost().send(genGetUtStatusCmd(false));
                    }
                    // Payload byte 3 = 2 marks the reply to genGetUtStatusCmd. The clear command
                    // (action 0) then goes to both sides at once, and their clear-flow
                    // notifications may arrive in either order.
                    if(raceStructure.getCommandId() == 0x0E16 && raceStructure.getPayload().length >= 11) {
                        if(raceStructure.getPayload()[3] == 2) {
                            recordTimeTag("GetUTStatusDone");
                            mDefaultAncIndex = raceStructure.getPayload()[10];
                            gLogger.d(TAG,String.format(Locale.US,"CheckScenarioState: mDefaultAncIndex=%d", mDefaultAncIndex));
                            gLogger.d(TAG,String.format("CheckScenarioState: (both) clear UT flow"));
                            mMgr.getHost().send(genStartEndUTCmd(false, (byte) 0x00));
                            if(mIsTws) {
                                mMgr.getHost().send(genStartEndUTCmd(true, (byte) 0x00));
                            }
                        }
                    }
                    // Clear-flow done for one side. The test below runs on every such
                    // notification, so in TWS mode action 1 goes out when the second side reports.
                    if(raceStructure.getCommandId() == 0x0E13 && raceStructure.getPacketType() == 0x5D && raceStructure.getPayload().length >= 14
                        && raceStructure.getPayload()[12] == 15 && raceStructure.getPayload()[13] == 0) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isClearFlowDone = true;
                        }else {
                            mAgentInfo.isClearFlowDone = true;
                        }
                        gLogger.d(TAG,String.format(Locale.US,"CheckScenarioState: (%s) isClearFlowDone=%s", raceStructure.isPartner()? "partner" : "agent", raceStructure.isPartner()? mPartnerInfo.isClearFlowDone : mAgentInfo.isClearFlowDone));
                        if((!mIsTws && mAgentInfo.isClearFlowDone)
                            || (mIsTws && mAgentInfo.isClearFlowDone && mPartnerInfo.isClearFlowDone)) {
                            gLogger.d(TAG,String.format(Locale.US,"CheckScenarioState: (both) start check scenario"));
                            mMgr.getHost().send(genStartEndUTCmd(false, (byte) 0x01));
                            if(mIsTws) {
                                mMgr.getHost().send(genStartEndUTCmd(true, (byte) 0x01));
                            }
                        }
                    }
                    // Check-scenario done for the reporting side; only that side's flag changes
                    // here.
                    if(raceStructure.getCommandId() == 0x0E13 && raceStructure.getPacketType() == 0x5D && raceStructure.getPayload().length >= 14
                        && raceStructure.getPayload()[12] == 15 && raceStructure.getPayload()[13] == 1) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isCheckScenario = true;
                        }else {
                            mAgentInfo.isCheckScenario = true;
                        }
                        gLogger.d(TAG,String.format(Locale.US,"CheckScenarioState: (%s) isCheckScenario=%s", raceStructure.isPartner()? "partner" : "agent", raceStructure.isPartner()? mPartnerInfo.isCheckScenario : mAgentInfo.isCheckScenario));
                    }
                    // Evaluated after every handled reply. It needs the clear and check flags on
                    // the agent, and on the partner too in TWS mode; outside TWS the partner flags
                    // are ignored.
                    if((!mIsTws && mAgentInfo.isCheckScenario && mAgentInfo.isClearFlowDone)
                        || (mIsTws && mAgentInfo.isCheckScenario && mAgentInfo.isClearFlowDone && mPartnerInfo.isCheckScenario && mPartnerInfo.isClearFlowDone)) {
                        _exitMsgID = MSG_RECORD_PZ;
                        transitionTo(mRecordPzState);
                        recordTimeTag("CheckScenarioDone");
                    }
                    break;
                // Stop, timeout and device terminate all end the step the same way. Which one
                // happened is told later by the flag each sender sets before posting its message.
                case MSG_USER_STOP:
                case MSG_TIMEOUT:
                case MSG_TERMINATE:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"CheckScenarioState msg HANDLED");
            return true;
        }
    }
    /**
     * Records Pz on each side. enter sends a record request with DATA_TYPE_PZ and packet index 0.
     * A 0x5B reply marks recording started. The 0x5D notification marks it done and gives the
     * packet count (payload byte 8) and data size (payload bytes 9 and 10), which size pzData for
     * polling in the next state. Any non-zero status sets mIsRecordPzFail, reported as
     * CODE_SILENCE_ENVIRONMENT_ERROR.
     */
    public class RecordPzState extends BaseState {
        public RecordPzState() {
            stateName = "RecordPzState";
        }
        @Override
        public final void enter() {
            logEnter();
            mListener.onStateUpdate(STEP_RECORD);
            startStateTimer(TIMEOUT_RECORD_PZ);
            recordTimeTag("RecordPz");
            gLogger.d(TAG,String.format("RecordPzState: (both) start record Pz"));
            // Agent and partner get the request back to back. Each replies on its own, and each
            // reply is tracked in that side's AncUserTriggerInfo.
            mMgr.getHost().send(genRecordRequestCmd(false, RECORD_ACTION, DATA_TYPE_PZ, 0));
            if(mIsTws) {
                mMgr.getHost().send(genRecordRequestCmd(true, RECORD_ACTION, DATA_TYPE_PZ, 0));
            }
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"RecordPzState message: "+msg.what);
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"RecordPzState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    if(raceStructure.getCommandId() != 0x0E16) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for RecordPzState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    // Checked before the packet type, so a failing start reply and a failing done
                    // notification both end the flow.
                    if(raceStructure.getStatus() != 0) {
                        mIsRecordPzFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if(raceStructure.getPacketType() == 0x5B
                        && raceStructure.getStatus() == 0
                        && raceStructure.getPayload().length >= 11
                        && raceStructure.getPayload()[3] == RECORD_ACTION
                        && raceStructure.getPayload()[4] == DATA_TYPE_PZ) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isStartRecordPz = true;
                        }else {
                            mAgentInfo.isStartRecordPz = true;
                        }
                        gLogger.d(TAG,String.format(Locale.US,"RecordPzState: (%s) isStartRecordPz=%s", raceStructure.isPartner()? "partner" : "agent", raceStructure.isPartner()? mPartnerInfo.isStartRecordPz : mAgentInfo.isStartRecordPz));
                    }
                    if(raceStructure.getPacketType() == 0x5D
                        && raceStructure.getStatus() == 0
                        && raceStructure.getPayload().length >= 11
                        && raceStructure.getPayload()[3] == RECORD_ACTION
                        && raceStructure.getPayload()[4] == DATA_TYPE_PZ) {
                        // These values decide how polling ends later. Packets 1 to pzDataPacketCnt
                        // are fetched into a pzData array exactly pzDataSize long, so their data
                        // bytes together must fit in it.
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isRecordPzDone = true;
                            mPartnerInfo.pzDataPacketCnt = raceStructure.getPayload()[8];
                            mPartnerInfo.pzDataSize = Converter.bytesToShort(raceStructure.getPayload()[10], raceStructure.getPayload()[9]);
                            mPartnerInfo.pzData = new byte[mPartnerInfo.pzDataSize];
                        }else {
                            mAgentInfo.isRecordPzDone = true;
                            mAgentInfo.pzDataPacketCnt = raceStructure.getPayload()[8];
                            mAgentInfo.pzDataSize = Converter.bytesToShort(raceStructure.getPayload()[10], raceStructure.getPayload()[9]);
                            mAgentInfo.pzData = new byte[mAgentInfo.pzDataSize];
                        }
                        gLogger.d(TAG,String.format(Locale.US,"RecordPzState: (%s) isRecordPzDone=%s, pzDataPacketCnt=%d, pzDataSize=%d", raceStructure.isPartner()? "partner" : "agent",
                                raceStructure.isPartner()? mPartnerInfo.isRecordPzDone : mAgentInfo.isRecordPzDone,
                                raceStructure.isPartner()? mPartnerInfo.pzDataPacketCnt : mAgentInfo.pzDataPacketCnt,
                                raceStructure.isPartner()? mPartnerInfo.pzDataSize : mAgentInfo.pzDataSize));
                    }
                    // Moves on only when every side has reported recording done. The start
                    // acknowledgements are logged but not required.
                    if((!mIsTws && mAgentInfo.isRecordPzDone) || (mIsTws && mAgentInfo.isRecordPzDone && mPartnerInfo.isRecordPzDone)) {
                        _exitMsgID = MSG_RECORD_SZ_GET_PZ_DATA;
                        transitionTo(mRecordSzGetPzDataState);
                        recordTimeTag("RecordPzDone");
                    }
                    break;
                case MSG_USER_STOP:
                case MSG_TIMEOUT:
                case MSG_TERMINATE:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"RecordPzState msg HANDLED");
            return true;
        }
    }
    /**
     * Records Sz while pulling the Pz data recorded in the previous step. enter starts Sz
     * recording. Once every side acknowledges it, agent Pz packets are requested one at a time
     * from index 1, and then, in TWS mode, the partner's. Each packet must carry the expected
     * index in payload byte 5, and its bytes from payload offset 8 are appended to pzData; after
     * the last packet parsePzData runs. The state moves to GetSzDataState only when Sz recording
     * is done and Pz is pulled and parsed on every side.
     */
    public class RecordSzGetPzDataState extends BaseState {
        public RecordSzGetPzDataState() {
            stateName = "RecordSzGetPzDataState";
        }
        @Override
        public final void enter() {
            logEnter();
            startStateTimer(TIMEOUT_RECORD_SZ_GET_PZ_DATA);
            recordTimeTag("RecordSz");
            gLogger.d(TAG,String.format("RecordSzGetPzDataState: (both) start record Sz"));
            mMgr.getHost().send(genRecordRequestCmd(false, RECORD_ACTION, DATA_TYPE_SZ, 0));
            if(mIsTws) {
                mMgr.getHost().send(genRecordRequestCmd(true, RECORD_ACTION, DATA_TYPE_SZ, 0));
            }
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"RecordSzGetPzDataState message: "+msg.what);
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"RecordSzGetPzDataState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    if(raceStructure.getCommandId() != 0x0E16) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for RecordSzGetPzDataState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    // Any non-zero status, for the Sz record or for a Pz data packet, sets
                    // mIsCmdStatusFail.
                    if(raceStructure.getStatus() != 0) {
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if(raceStructure.getPacketType() == 0x5B
                        && raceStructure.getStatus() == 0
                        && raceStructure.getPayload().length >= 5
                        && raceStructure.getPayload()[3] == RECORD_ACTION
                        && raceStructure.getPayload()[4] == DATA_TYPE_SZ) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isStartRecordSz = true;
                        }else {
                            mAgentInfo.isStartRecordSz = true;
                        }
                        gLogger.d(TAG,String.format(Locale.US,"RecordSzGetPzDataState: (%s) isStartRecordSz=%s", raceStructure.isPartner()? "partner" : "agent", raceStructure.isPartner()? mPartnerInfo.isStartRecordSz : mAgentInfo.isStartRecordSz));
                    }
                    // The Sz done notification sizes szData the same way RecordPzState sizes
                    // pzData; GetSzDataState polls into it.
                    if(raceStructure.getPacketType() == 0x5D
                        && raceStructure.getStatus() == 0
                        && raceStructure.getPayload().length >= 11
                        && raceStructure.getPayload()[3] == RECORD_ACTION
                        && raceStructure.getPayload()[4] == DATA_TYPE_SZ) {
                        if(raceStructure.isPartner()) {
                            recordTimeTag("RecordPartnerSzDone");
                            mPartnerInfo.isRecordSzDone = true;
                            mPartnerInfo.szDataPacketCnt = raceStructure.getPayload()[8];
                            mPartnerInfo.szDataSize = Converter.bytesToShort(raceStructure.getPayload()[10], raceStructure.getPayload()[9]);
                            mPartnerInfo.szData = new byte[mPartnerInfo.szDataSize];
                        }else {
                            recordTimeTag("RecordAgentSzDone");
                            mAgentInfo.isRecordSzDone = true;
                            mAgentInfo.szDataPacketCnt = raceStructure.getPayload()[8];
                            mAgentInfo.szDataSize = Converter.bytesToShort(raceStructure.getPayload()[10], raceStructure.getPayload()[9]);
                            mAgentInfo.szData = new byte[mAgentInfo.szDataSize];
                        }
                        gLogger.d(TAG,String.format(Locale.US,"RecordSzGetPzDataState: (%s) szDataPacketCnt=%d, szDataSize=%d", raceStructure.isPartner()? "partner" : "agent",
                                raceStructure.isPartner()? mPartnerInfo.szDataPacketCnt : mAgentInfo.szDataPacketCnt,
                                raceStructure.isPartner()? mPartnerInfo.szDataSize : mAgentInfo.szDataSize));
                    }
                    // Pz data packet. A packet whose index is not the expected one is ignored and
                    // no new request is sent, so a duplicate or stray packet does not advance the
                    // copy.
                    if(raceStructure.getPacketType() == 0x5D
                        && raceStructure.getStatus() == 0
                        && raceStructure.getPayload().length >= 9
                        && raceStructure.getPayload()[3] == REQUEST_ACTION
                        && raceStructure.getPayload()[4] == DATA_TYPE_PZ) {
                        // Errors in copying or parsing, such as a packet overrunning pzData, a
                        // truncated TLV record or an over-full parse buffer, are caught here. They
                        // end the flow with mIsWrongData set.
                        try {
                            if(!raceStructure.isPartner() && raceStructure.getPayload()[5] == mAgentInfo.pzPollPacketIndex) {
                                gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) pzPollPacketIndex=%d, payload_length=%d", mAgentInfo.pzPollPacketIndex, raceStructure.getPayload().length-8));
                                // Copy step. For example, with pzDataPacketCnt 3 and payloads of
                                // 208 bytes (200 data bytes each), pzPollByteIndex goes 0, 200,
                                // 400, 600 and pzPollPacketIndex goes 1 to 4. Since 4 > 3 the
                                // agent is done and parsePzData(false) runs; this needs a
                                // pzDataSize of at least 600.
                                System.arraycopy(raceStructure.getPayload(), 8, mAgentInfo.pzData, mAgentInfo.pzPollByteIndex, raceStructure.getPayload().length - 8);
                                mAgentInfo.pzPollPacketIndex++;
                                mAgentInfo.pzPollByteIndex = mAgentInfo.pzPollByteIndex + raceStructure.getPayload().length - 8;
                                gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) pzPollByteIndex=%d", mAgentInfo.pzPollByteIndex));
                                if (mAgentInfo.pzPollPacketIndex > mAgentInfo.pzDataPacketCnt) {
                                    mAgentInfo.isPollPzDone = true;
                                    parsePzData(false);
                                } else {
                                    gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) start request Pz data, pzPollPacketIndex=%d", mAgentInfo.pzPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_PZ, mAgentInfo.pzPollPacketIndex));
                                }
                                // Partner polling starts only after the agent's last packet, so
                                // the two sides are pulled one after the other.
                                if (mIsTws && mAgentInfo.isPollPzDone) {
                                    recordTimeTag("PullAgentPzDataDone");
                                    recordTimeTag("PullPartnerPzData");
                                    mPartnerInfo.pzPollPacketIndex = 1;
                                    mPartnerInfo.pzPollByteIndex = 0;
                                    gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) start request Pz data, pzPollPacketIndex=%d", mPartnerInfo.pzPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_PZ, mPartnerInfo.pzPollPacketIndex));
                                }
                            } else if (raceStructure.isPartner() && raceStructure.getPayload()[5] == mPartnerInfo.pzPollPacketIndex) {
                                gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) pzPollPacketIndex=%d, payload_length=%d", mPartnerInfo.pzPollPacketIndex, raceStructure.getPayload().length-8));
                                System.arraycopy(raceStructure.getPayload(), 8, mPartnerInfo.pzData, mPartnerInfo.pzPollByteIndex, raceStructure.getPayload().length - 8);
                                mPartnerInfo.pzPollPacketIndex++;
                                mPartnerInfo.pzPollByteIndex = mPartnerInfo.pzPollByteIndex + raceStructure.getPayload().length - 8;
                                gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) pzPollByteIndex=%d", mPartnerInfo.pzPollByteIndex));
                                if (mPartnerInfo.pzPollPacketIndex > mPartnerInfo.pzDataPacketCnt) {
                                    recordTimeTag("PullPartnerPzDataDone");
                                    mPartnerInfo.isPollPzDone = true;
                                    parsePzData(true);
                                } else {
                                    gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (partner) start request partner Pz data, pzPollPacketIndex=%d", mPartnerInfo.pzPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_PZ, mPartnerInfo.pzPollPacketIndex));
                                }
                            }
                        }catch(Exception e){
                            gLogger.d(TAG, String.format("RecordSzGetPzDataState: ERROR_WRONG_DATA"));
                            mIsWrongData = true;
                            _exitMsgID = MSG_FINISH;
                            transitionTo(mFinishState);
                        }
                    }
                    // Starts agent Pz polling once every side has acknowledged Sz recording. The
                    // pzPollPacketIndex == 0 test makes it fire only on the first message that
                    // meets the condition, because the index is 1 or more afterwards.
                    if((!mIsTws && mAgentInfo.isStartRecordSz || (mIsTws && mAgentInfo.isStartRecordSz && mPartnerInfo.isStartRecordSz)) && mAgentInfo.pzPollPacketIndex == 0) {
                        recordTimeTag("RecordSzStartNotify");
                        recordTimeTag("PullAgentPzData");
                        mAgentInfo.pzPollPacketIndex = 1;
                        mPartnerInfo.pzPollByteIndex = 0;
                        gLogger.d(TAG, String.format(Locale.US, "RecordSzGetPzDataState: (agent) start request partner Pz data, pzPollPacketIndex=%d", mAgentInfo.pzPollPacketIndex));
                        mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_PZ, mAgentInfo.pzPollPacketIndex));
                    }
                    // Requires both file flags set by parsePzData. If parsing found no FIR data or
                    // a file step failed, these flags stay false and the state waits until its 10
                    // s timeout ends the flow.
                    if((!mIsTws && mAgentInfo.isRecordSzDone && mAgentInfo.isPollPzDone && mAgentInfo.isGenPzFirFileDone && mAgentInfo.isGenPzFileDone)
                        || (mIsTws && mAgentInfo.isRecordSzDone && mAgentInfo.isPollPzDone && mAgentInfo.isGenPzFirFileDone && mAgentInfo.isGenPzFileDone
                        && mPartnerInfo.isRecordSzDone && mPartnerInfo.isPollPzDone && mPartnerInfo.isGenPzFirFileDone && mPartnerInfo.isGenPzFileDone)) {
                        _exitMsgID = MSG_GET_SZ_DATA;
                        transitionTo(mGetSzDataState);
                    }
                    break;
                case MSG_USER_STOP:
                case MSG_TIMEOUT:
                case MSG_TERMINATE:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"RecordSzGetPzDataState msg HANDLED");
            return true;
        }
    }
    /**
     * Pulls the Sz data recorded in the previous step, agent first and then, in TWS mode, partner.
     * It uses the same index-checked packet loop as the Pz pull and parses each side with
     * parseSzData. Once every side is pulled and has its Sz file built, it chooses between
     * calculating new coefficients, sending default ones, or restoring through RestoreCoefState,
     * based on the status values gathered so far.
     */
    public class GetSzDataState extends BaseState {
        public GetSzDataState() {
            stateName = "GetSzDataState";
        }
        @Override
        public final void enter() {
            logEnter();
            mListener.onStateUpdate(STEP_RECEIVE_DATA);
            startStateTimer(TIMEOUT_GET_SZ_DATA);
            recordTimeTag("PullAgentSz");
            // Agent polling starts at packet 1 directly from enter, because Sz recording finished
            // in the previous state.
            mAgentInfo.szPollPacketIndex = 1;
            mPartnerInfo.szPollByteIndex = 0;
            gLogger.d(TAG,String.format(Locale.US, "GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", mAgentInfo.szPollPacketIndex));
            mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_SZ, mAgentInfo.szPollPacketIndex));
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"GetSzDataState message: "+msg.what);
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"GetSzDataState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    if(raceStructure.getCommandId() != 0x0E16) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for GetSzDataState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    if(raceStructure.getStatus() != 0) {
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if(raceStructure.getPacketType() == 0x5D
                        && raceStructure.getStatus() == 0
                        && raceStructure.getPayload().length >= 9
                        && raceStructure.getPayload()[3] == REQUEST_ACTION
                        && raceStructure.getPayload()[4] == DATA_TYPE_SZ) {
                        // As in the Pz pull, copy or parse errors end the flow with mIsWrongData
                        // set.
                        try {
                            if(!raceStructure.isPartner() && raceStructure.getPayload()[5] == mAgentInfo.szPollPacketIndex) {
                                gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (agent) szPollPacketIndex=%d, payload_length=%d", mAgentInfo.szPollPacketIndex, raceStructure.getPayload().length - 8));
                                System.arraycopy(raceStructure.getPayload(), 8, mAgentInfo.szData, mAgentInfo.szPollByteIndex, raceStructure.getPayload().length - 8);
                                mAgentInfo.szPollPacketIndex++;
                                mAgentInfo.szPollByteIndex = mAgentInfo.szPollByteIndex + raceStructure.getPayload().length - 8;
                                gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (agent) szPollByteIndex=%d", mAgentInfo.szPollByteIndex));
                                if (mAgentInfo.szPollPacketIndex > mAgentInfo.szDataPacketCnt) {
                                    recordTimeTag("PullAgentSzDone");
                                    mAgentInfo.isPollSzDone = true;
                                    gLogger.d(TAG, String.format("GetSzDataState: (agent) isPollSzDone=%s", mAgentInfo.isPollSzDone));
                                    parseSzData(false);
                                } else {
                                    gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (agent) start request Sz data, szPollPacketIndex=%d", mAgentInfo.szPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(false, REQUEST_ACTION, DATA_TYPE_SZ, mAgentInfo.szPollPacketIndex));
                                }
                                // Partner Sz polling starts only after the agent's last Sz packet
                                // has been parsed.
                                if (mIsTws && mAgentInfo.isPollSzDone) {
                                    recordTimeTag("PullPartnerSz");
                                    mPartnerInfo.szPollPacketIndex = 1;
                                    mPartnerInfo.szPollByteIndex = 0;
                                    gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", mPartnerInfo.szPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_SZ, mPartnerInfo.szPollPacketIndex));
                                }
                            } else if (raceStructure.isPartner() && raceStructure.getPayload()[5] == mPartnerInfo.szPollPacketIndex) {
                                gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (partner) szPollPacketIndex=%d, payload_length=%d", mPartnerInfo.szPollPacketIndex, raceStructure.getPayload().length - 8));
                                System.arraycopy(raceStructure.getPayload(), 8, mPartnerInfo.szData, mPartnerInfo.szPollByteIndex, raceStructure.getPayload().length - 8);
                                mPartnerInfo.szPollPacketIndex++;
                                mPartnerInfo.szPollByteIndex = mPartnerInfo.szPollByteIndex + raceStructure.getPayload().length - 8;
                                gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (partner) szPollByteIndex=%d", mPartnerInfo.szPollByteIndex));
                                if (mPartnerInfo.szPollPacketIndex > mPartnerInfo.szDataPacketCnt) {
                                    recordTimeTag("PullPartnerSzDone");
                                    mPartnerInfo.isPollSzDone = true;
                                    gLogger.d(TAG, String.format("GetSzDataState: (partner) isPollSzDone=%s", mPartnerInfo.isPollSzDone));
                                    parseSzData(true);
                                } else {
                                    gLogger.d(TAG, String.format(Locale.US, "GetSzDataState: (partner) start request Sz data, szPollPacketIndex=%d", mPartnerInfo.szPollPacketIndex));
                                    mMgr.getHost().send(genRecordRequestCmd(true, REQUEST_ACTION, DATA_TYPE_SZ, mPartnerInfo.szPollPacketIndex));
                                }
                            }
                        }catch(Exception e){
                            gLogger.d(TAG, String.format("GetSzDataState: ERROR_WRONG_DATA"));
                            mIsWrongData = true;
                            _exitMsgID = MSG_FINISH;
                            transitionTo(mFinishState);
                        }

                    }
                    // Decision. If no side has pzFirStatus 2 or 4 or szStatus 2, then the flow
                    // goes to CalculateState when neither side has pzStatus 2; otherwise default
                    // coefficients are sent with mIsChooseToDefaultFilter set. If some side has
                    // one of those statuses, default coefficients are sent with mIsRestoreCoef
                    // set, reported as CODE_RESTORE_FACTORY_COEFFICIENT. Whenever getDefaultCoef
                    // fails, the flow goes to RestoreCoefState with mIsCalculateFail set. Outside
                    // TWS the partner statuses stay -1 and never match. For example, an agent
                    // pzFirStatus of 4 takes the default-coefficient branch.
                    if((!mIsTws && mAgentInfo.isPollSzDone && mAgentInfo.isGenSzFileDone)
                        || (mIsTws && mAgentInfo.isPollSzDone && mAgentInfo.isGenSzFileDone && mPartnerInfo.isPollSzDone && mPartnerInfo.isGenSzFileDone)) {
                        if(mAgentInfo.pzFirStatus != 2 && mAgentInfo.pzFirStatus != 4 && mAgentInfo.szStatus != 2
                            && mPartnerInfo.pzFirStatus != 2 && mPartnerInfo.pzFirStatus != 4 && mPartnerInfo.szStatus != 2) {
                            if(mAgentInfo.pzStatus != 2 && mPartnerInfo.pzStatus != 2) {
                                _exitMsgID = MSG_CALCULATE;
                                transitionTo(mCalculateState);
                                // CalculateState does its work only when a MSG_CALCULATE message
                                // reaches it, so one is posted here besides the transition.
                                Message m = new Message();
                                m.what = MSG_CALCULATE;
                                sendMessage(m);
                            }else if(!getDefaultCoef()) {
                                mIsCalculateFail = true;
                                gLogger.d(TAG,String.format("GetSzDataState: getDefaultCoef fail"));
                                _exitMsgID = MSG_RESTORE_COEF;
                                transitionTo(mRestoreCoefState);
                            }else {
                                mIsChooseToDefaultFilter = true;
                                _exitMsgID = MSG_UPDATE_COEF;
                                transitionTo(mUpdateCoefState);
                            }
                        }else {
                            if(!getDefaultCoef()) {
                                mIsCalculateFail = true;
                                gLogger.d(TAG,String.format("GetSzDataState: getDefaultCoef fail"));
                                _exitMsgID = MSG_RESTORE_COEF;
                                transitionTo(mRestoreCoefState);
                            }else {
                                mIsRestoreCoef = true;
                                _exitMsgID = MSG_UPDATE_COEF;
                                transitionTo(mUpdateCoefState);
                            }
                        }
                    }
                    break;
                case MSG_USER_STOP:
                case MSG_TERMINATE:
                case MSG_TIMEOUT:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"GetSzDataState msg HANDLED");
            return true;
        }
    }
    /**
     * Computes new feed-forward coefficients with AncUserTriggerUtils.getAncFFCoef under a 20 s
     * timer, agent first and partner only if the agent result is non-null. Each result array is
     * read as mobileStatus, uuThrd, coefficient bytes, ffGain and ffGainStatus. Then, in priority
     * order, restore-on with mobileStatus 2, ffGainStatus 2, or ffGainStatus 3 on either side
     * replaces the coefficients with defaults and sets the matching flag. Otherwise
     * UpdateCoefState sends the computed coefficients. A null result or a failed default load goes
     * to RestoreCoefState.
     */
    public class CalculateState extends BaseState {
        public CalculateState() {
            stateName = "CalculateState";
        }
        @Override
        public final void enter() {
            logEnter();
            // Read once per entry, so the setting in force when the calculation starts decides the
            // mobileStatus check.
            mRestoreOnStatus = AncUserTriggerUtils.getMobileStereoRestoreOn();
            gLogger.d(TAG,String.format(Locale.US,"CalculateState: mRestoreOnStatus=%d", mRestoreOnStatus));
            mListener.onStateUpdate(STEP_CAL_COEF);
            startStateTimer(TIMEOUT_CALCULATE);
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"CalculateState message: "+msg.what);
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"CalculateState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_CALCULATE:
                    recordTimeTag("CalculateAgent");
                    // The agent's parsed Pz statuses, calibration gains and uuThrd go in;
                    // result[1] then replaces uuThrd with the value that genUpdateCoefCmd sends.
                    Object[] result = AncUserTriggerUtils.getAncFFCoef(AgentPartnerEnum.AGENT, mAgentInfo.pzStatus, mAgentInfo.pzFirStatus, mAgentInfo.ffCalibrateGain, mAgentInfo.fbCalibrateGain, mAgentInfo.uuThrd);
                    Object[] result1 = null;
                    recordTimeTag("CalculateAgentDone");
                    if(mIsTws && result != null) {
                        recordTimeTag("CalculatePartner");
                        result1 = AncUserTriggerUtils.getAncFFCoef(AgentPartnerEnum.PARTNER, mPartnerInfo.pzStatus, mPartnerInfo.pzFirStatus, mPartnerInfo.ffCalibrateGain, mPartnerInfo.fbCalibrateGain, mPartnerInfo.uuThrd);
                        recordTimeTag("CalculatePartnerDone");
                    }
                    if(result == null || (mIsTws && result1 == null)) {
                        mIsCalculateFail = true;
                        gLogger.d(TAG, String.format("CalculateState: Calculate fail"));
                        _exitMsgID = MSG_RESTORE_COEF;
                        transitionTo(mRestoreCoefState);
                        return true;
                    }
                    // The casts assume the layout int, int, byte[], double, int; any other layout
                    // throws ClassCastException out of processMessage.
                    mAgentInfo.mobileStatus = (int) result[0];
                    mAgentInfo.uuThrd = (int) result[1];
                    mAgentInfo.resultCoef = (byte[]) result[2];
                    mAgentInfo.ffGain = (double) result[3];
                    mAgentInfo.ffGainStatus = (int) result[4];
                    gLogger.d(TAG, String.format(Locale.US, "CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", "agent",
                            mAgentInfo.mobileStatus, mAgentInfo.uuThrd, Converter.byteArrayToHexString(mAgentInfo.resultCoef), mAgentInfo.ffGain, mAgentInfo.ffGainStatus));
                    if(mIsTws) {
                        mPartnerInfo.mobileStatus = (int) result1[0];
                        mPartnerInfo.uuThrd = (int) result1[1];
                        mPartnerInfo.resultCoef = (byte[]) result1[2];
                        mPartnerInfo.ffGain = (double) result1[3];
                        mPartnerInfo.ffGainStatus = (int) result1[4];
                        gLogger.d(TAG, String.format(Locale.US, "CalculateState: (%s) mobileStatus=%d, uuThrd=%d, resultCoef=%s, ffGain=%f, ffGainStatus=%d", "partner",
                                mPartnerInfo.mobileStatus, mPartnerInfo.uuThrd, Converter.byteArrayToHexString(mPartnerInfo.resultCoef), mPartnerInfo.ffGain, mPartnerInfo.ffGainStatus));
                    }
                    // Example: with mRestoreOnStatus 0, agent ffGainStatus 3 and partner 0, the
                    // first two tests fail. The third loads the defaults and sets mIsLooseWearing,
                    // and FinishState reports CODE_LOOSE_WEARING after the update. Outside TWS the
                    // partner's -1 values never match.
                    if(mRestoreOnStatus == 1
                        && (mAgentInfo.mobileStatus == 2 || mPartnerInfo.mobileStatus == 2)) {
                        if(!getDefaultCoef()) {
                            mIsCalculateFail = true;
                        }else {
                            mIsChooseToDefaultFilter = true;
                        }
                    }else if(mAgentInfo.ffGainStatus == 2 || mPartnerInfo.ffGainStatus == 2) {
                        if(!getDefaultCoef()) {
                            mIsCalculateFail = true;
                        }else {
                            mIsMismatchedEarTips = true;
                        }
                    }else if(mAgentInfo.ffGainStatus == 3 || mPartnerInfo.ffGainStatus == 3) {
                        if(!getDefaultCoef()) {
                            mIsCalculateFail = true;
                        }else {
                            mIsLooseWearing = true;
                        }
                    }
                    if(mIsCalculateFail) {
                        gLogger.d(TAG,String.format("CalculateState: getDefaultCoef fail"));
                        _exitMsgID = MSG_RESTORE_COEF;
                        transitionTo(mRestoreCoefState);
                    }else {
                        _exitMsgID = MSG_UPDATE_COEF;
                        transitionTo(mUpdateCoefState);
                    }
                    break;
                case MSG_USER_STOP:
                case MSG_TERMINATE:
                case MSG_TIMEOUT:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"CalculateState msg HANDLED");
            return true;
        }
    }
    /**
     * Sends the coefficients chosen earlier, computed or default, to every side and waits for a
     * 0x0E14 reply from each. Payload byte 1 of each reply becomes the target filter index for
     * both sides, so the last reply decides what genAncOnCmd later uses. mIsUpdateCoef is set on
     * entry, so FinishState's codes 0 to 4 apply only if no failure flag ranks above them.
     */
    public class UpdateCoefState extends BaseState {
        public UpdateCoefState() {
            stateName = "UpdateCoefState";
        }
        @Override
        public final void enter() {
            logEnter();
            mListener.onStateUpdate(STEP_UPDATE_COEF);
            startStateTimer(TIMEOUT_UPDATE_COEF);
            mIsUpdateCoef = true;
            recordTimeTag("UpdateCoef");
            gLogger.d(TAG,String.format("UpdateCoefState: (both) start update coef"));
            mMgr.getHost().send(genUpdateCoefCmd(false));
            if(mIsTws) {
                mMgr.getHost().send(genUpdateCoefCmd(true));
            }
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"UpdateCoefState message: "+msg.what);
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"UpdateCoefState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    if(raceStructure.getCommandId() != 0x0E14) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for UpdateCoefState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    // A non-zero status from either side ends the flow with mIsCmdStatusFail,
                    // which outranks every update-based code.
                    if(raceStructure.getStatus() != 0) {
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if(raceStructure.getCommandId() == 0x0E14
                    && raceStructure.getPayload().length >= 2) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isUpdateCoefDone = true;
                        }else {
                            mAgentInfo.isUpdateCoefDone = true;
                        }
                        mTargetAncIndex = raceStructure.getPayload()[1];
                        gLogger.d(TAG,String.format(Locale.US,"UpdateCoefState: (%s) isUpdateCoefDone=%s, mTargetAncIndex = %d", raceStructure.isPartner() ? "partner" : "agent", mAgentInfo.isUpdateCoefDone, mTargetAncIndex));
                        mAgentInfo.ancFilterIndex = mTargetAncIndex;
                        mPartnerInfo.ancFilterIndex = mTargetAncIndex;
                    }
                    if((!mIsTws && mAgentInfo.isUpdateCoefDone)
                        || (mIsTws && mAgentInfo.isUpdateCoefDone && mPartnerInfo.isUpdateCoefDone)) {
                        recordTimeTag("UpdateCoefDone");
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                    }
                    break;
                case MSG_USER_STOP:
                case MSG_TERMINATE:
                case MSG_TIMEOUT:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"UpdateCoefState msg HANDLED");
            return true;
        }
    }
    /**
     * Every path into this state sets mIsCalculateFail first, so the flow ends with
     * CODE_CALCULATE_FAIL unless a higher-ranked flag is set. It sends the restore command to
     * every side and waits for a 0x0E14 reply from each. Each reply sets both sides' filter index
     * to the default index read in CheckScenarioState, which the ANC-on command then uses.
     */
    public class RestoreCoefState extends BaseState {
        public RestoreCoefState() {
            stateName = "RestoreCoefState";
        }
        @Override
        public final void enter() {
            logEnter();
            mListener.onStateUpdate(STEP_RESTORE_COEF);
            startStateTimer(TIMEOUT_RESTORE_COEF);
            recordTimeTag("RestoreCoef");
            gLogger.d(TAG,String.format("RestoreCoefState: (both) start restore coef"));
            mMgr.getHost().send(genRestoreCoefCmd(false));
            if(mIsTws) {
                mMgr.getHost().send(genRestoreCoefCmd(true));
            }
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"RestoreCoefState message: "+msg.what);
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"RestoreCoefState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    if(raceStructure.getCommandId() != 0x0E14) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for RestoreCoefState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    if(raceStructure.getStatus() != 0) {
                        mIsCmdStatusFail = true;
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                        return true;
                    }
                    if(raceStructure.getCommandId() == 0x0E14) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isRestoreCoefDone = true;
                        }else {
                            mAgentInfo.isRestoreCoefDone = true;
                        }
                        mAgentInfo.ancFilterIndex = mDefaultAncIndex;
                        mPartnerInfo.ancFilterIndex = mDefaultAncIndex;
                        gLogger.d(TAG,String.format(Locale.US,"RestoreCoefState: (%s) isRestoreCoefDone=%s, ancFilterIndex=%d", raceStructure.isPartner() ? "partner" : "agent",
                                                                                                                                              raceStructure.isPartner() ? mPartnerInfo.isRestoreCoefDone : mAgentInfo.isRestoreCoefDone,
                                                                                                                                              raceStructure.isPartner() ? mPartnerInfo.ancFilterIndex : mAgentInfo.ancFilterIndex));
                    }
                    if((!mIsTws && mAgentInfo.isRestoreCoefDone)
                            || (mIsTws && mAgentInfo.isRestoreCoefDone && mPartnerInfo.isRestoreCoefDone)) {
                        recordTimeTag("RestoreCoefDone");
                        _exitMsgID = MSG_FINISH;
                        transitionTo(mFinishState);
                    }
                    break;
                case MSG_USER_STOP:
                case MSG_TERMINATE:
                case MSG_TIMEOUT:
                    _exitMsgID = MSG_FINISH;
                    transitionTo(mFinishState);
                    break;
            }
            gLogger.d(TAG,"RestoreCoefState msg HANDLED");
            return true;
        }
    }
    /**
     * Ends the flow on the device. Unless a device terminate was reported, it sends action 0 to
     * every side. After every side's finish notification it turns ANC on at the agent, waits for
     * that reply, then picks mStatusCode from the flags and calls notifyResult. A non-zero status
     * or its own timeout ends it at once with CODE_COMMAND_RESPONSE_ERROR or CODE_TIMEOUT.
     */
    public class FinishState extends BaseState {
        public FinishState() {
            stateName = "FinishState";
        }
        @Override
        public final void enter() {
            logEnter();
            // Guards against reporting twice once notifyResult has run.
            if(mIsFlowFinished) {
                gLogger.d(TAG,String.format("FinishState mIsFlowFinished=%s")+ mIsFlowFinished);
                return;
            }
            // A device terminate is reported right away, without the end command or a new timer;
            // notifyResult also cancels the previous state's timer.
            if(mIsDeviceTerminate) {
                mIsFlowFinished=true;
                mStatusCode = CODE_TERMINATE_BY_DEVICE;
                notifyResult();
                gLogger.d(TAG,String.format("ANC USER TRIGGER FLOW TERMINATED BY DEVICE!!!!"));
                return;
            }
            startStateTimer(TIMEOUT_FINISH);
            recordTimeTag("EndFlow");
            gLogger.d(TAG,String.format("FinishState: (both) start finish UT flow"));
            mMgr.getHost().send(genStartEndUTCmd(false, (byte) 0x00));
            if(mIsTws) {
                mMgr.getHost().send(genStartEndUTCmd(true, (byte) 0x00));
            }
        }
        @Override
        public final synchronized boolean processMessage(Message msg) {
            gLogger.d(TAG,"FinishState message: "+msg.what);
            if(mIsFlowFinished) {
                gLogger.d(TAG,String.format("FinishState mIsFlowFinished=%s", mIsFlowFinished));
                return true;
            }
            if(_exitMsgID>0){
                deferMessage(msg);
                gLogger.d(TAG,"FinishState _exitMsgID:"+_exitMsgID);
                return true;
            }
            switch(msg.what) {
                case MSG_GET_RESPONSE:
                    RaceStructure raceStructure = (RaceStructure) msg.obj;
                    if(raceStructure.getCommandId() != 0x0E13
                        && raceStructure.getCommandId() != 0x0E06) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for FinishState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    // 0x0E13 responses whose payload bytes 0 and 1 are 2 and 1 are deferred rather
                    // than taken as finish progress, so only the finish notification below
                    // advances this step.
                    if(raceStructure.getCommandId() == 0x0E13
                        && raceStructure.getPacketType() == 0x5B
                        && raceStructure.getPayload().length >= 2
                        && raceStructure.getPayload()[0] == 2
                        && raceStructure.getPayload()[1] == 1) {
                        deferMessage(msg);
                        gLogger.d(TAG,"Not Response for FinishState _exitMsgID:"+_exitMsgID);
                        return true;
                    }
                    // Any non-zero status here overrides the flags gathered earlier and reports at
                    // once.
                    if(raceStructure.getStatus() != 0) {
                        mIsCmdStatusFail = true;
                        mStatusCode = CODE_COMMAND_RESPONSE_ERROR;
                        gLogger.d(TAG,"ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!");
                        mIsFlowFinished = true;
                        notifyResult();
                        return true;
                    }
                    // Finish notification for one side. ANC-on goes to the agent only after every
                    // side has reported, and it is not relayed.
                    if(raceStructure.getCommandId() == 0x0E13 && raceStructure.getPacketType() == 0x5D && raceStructure.getPayload().length >= 14
                            && raceStructure.getPayload()[12] == 15 && raceStructure.getPayload()[13] == 0) {
                        if(raceStructure.isPartner()) {
                            mPartnerInfo.isFinishFlowDone = true;
                        }else {
                            mAgentInfo.isFinishFlowDone = true;
                        }
                        gLogger.d(TAG,String.format(Locale.US,"FinishState: (%s) isFinishFlowDone=%s", raceStructure.isPartner()? "partner" : "agent", raceStructure.isPartner()? mPartnerInfo.isFinishFlowDone : mAgentInfo.isFinishFlowDone));
                        if((!mIsTws && mAgentInfo.isFinishFlowDone)
                            || (mIsTws && mAgentInfo.isFinishFlowDone && mPartnerInfo.isFinishFlowDone)) {
                            recordTimeTag("AncOn");
                            gLogger.d(TAG,"FinishState: (both sync) start ANC on");
                            mMgr.getHost().send(genAncOnCmd());
                        }
                    }else if((raceStructure.getCommandId() == 0x0E06 && raceStructure.getPayload()[0] == 10)
                            || (raceStructure.getCommandId() == 0x0E06 && raceStructure.getPayload()[0] == 11)) {
                        recordTimeTag("AncOnDone");
                        mAgentInfo.isAncOn = true;
                        mPartnerInfo.isAncOn = true;
                        mFinalAncIndex = mAgentInfo.ancFilterIndex;
                    }
                    // Waits while a side that reached check-scenario has not finished, or while
                    // ANC is not yet on. ANC-on is sent only after every finish notification, so
                    // the result is chosen when the ANC-on reply arrives.
                    if((mAgentInfo.isCheckScenario && !mAgentInfo.isFinishFlowDone)||
                        (mIsTws && mPartnerInfo.isCheckScenario && !mPartnerInfo.isFinishFlowDone)||  (!mAgentInfo.isAncOn))
                    {
                        return true;
                    }
                    // The first matching flag wins, in this order. For example, a timeout in
                    // RecordPz gives CODE_TIMEOUT even though the flow went on to finish. A flow
                    // with mIsUpdateCoef and mIsRestoreCoef and no failure gives
                    // CODE_RESTORE_FACTORY_COEFFICIENT. If nothing matches, mStatusCode keeps its
                    // previous value.
                    if(mIsChechScenarioFail) {
                        mStatusCode = CODE_CHECK_SCENARIO_ERROR;
                        gLogger.d(TAG,String.format("ANC USER TRIGGER FLOW TERMINATED BY CHECK SCENARIO FAIL!!!!"));
                    }else if(mIsTerminateByUser) {
                        mStatusCode = CODE_TERMINATE_BY_USER;
                        gLogger.d(TAG,String.format("ANC USER TRIGGER FLOW TERMINATED BY USER!!!!"));
                    }else if(mIsTimeout) {
                        mStatusCode = CODE_TIMEOUT;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY TIMEOUT!!!!");
                    }else if(mIsRecordPzFail) {
                        mStatusCode = CODE_SILENCE_ENVIRONMENT_ERROR;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY SILENCE ENVIRONMENT!!!!");
                    }else if(mIsCmdStatusFail) {
                        mStatusCode = CODE_COMMAND_RESPONSE_ERROR;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY RESPONSE ERROR!!!!");
                    }else if(mIsWrongData) {
                        mStatusCode = CODE_DATA_ERROR;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED BY WRONG DATA!!!!");
                    }else if(mIsCalculateFail) {
                        mStatusCode = CODE_CALCULATE_FAIL;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (CALCULATE FAIL)!!!!");
                    }else if(mIsUpdateCoef && mIsChooseToDefaultFilter) {
                        mStatusCode = CODE_CHOOSE_TO_DEFAULT_FILTER;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (CHOOSE TO DEFAULT FILTER)!!!!");
                    }else if(mIsUpdateCoef && mIsMismatchedEarTips) {
                        mStatusCode = CODE_MISMATCHED_EAR_TIPS;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (MISMATCHED EAR TIPS)!!!!");
                    }else if(mIsUpdateCoef && mIsRestoreCoef) {
                        mStatusCode = CODE_RESTORE_FACTORY_COEFFICIENT;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (RESTORE COEF)!!!!");
                    }else if(mIsUpdateCoef && mIsLooseWearing) {
                        mStatusCode = CODE_LOOSE_WEARING;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (LOOSE_WEARING)!!!!");
                    }else if(mIsUpdateCoef) {
                        mStatusCode = CODE_UPDATE_NEW_COEFFICIENT;
                        gLogger.d(TAG, "ANC USER TRIGGER FLOW FINISHED (UPDATE COEF)!!!!");
                    }
                    mIsFlowFinished = true;
                    notifyResult();
                    break;
                // A timeout here skips the flag chain and the ANC-on wait and reports CODE_TIMEOUT
                // directly. MSG_USER_STOP and MSG_TERMINATE have no case in this state, so here
                // they change nothing beyond the flags their senders set.
                case MSG_TIMEOUT:
                    mIsFlowFinished = true;
                    mStatusCode = CODE_TIMEOUT;
                    gLogger.d(TAG, "ANC USER TRIGGER FLOW STOPPED FORCIBLY BY NO RESPONSE!!!!");
                    notifyResult();
                    break;
            }
            gLogger.d(TAG,"FinishState msg HANDLED");
            return true;
        }
    }
    /**
     * The flag is set before posting, so FinishState's chain reports CODE_TERMINATE_BY_USER unless
     * a check-scenario failure was already recorded. A stop that arrives after the result has been
     * sent does not change it.
     */
    public final void terminateManually() {
        gLogger.d(TAG, "Terminate manually");
        mIsTerminateByUser = true;
        Message m = new Message();
        m.what = MSG_USER_STOP;
        sendMessage(m);
    }
    // splits the Sz record into its TLV parts: type 5 carries data, type 6 the status
    private boolean parseSzData(boolean isPartner) {
        // Fixed 3040-byte output buffer. Type-5 values totalling more than that make arraycopy
        // throw, which GetSzDataState catches as wrong data.
        int szBufSize = 3040;
        byte[] szBuf = new byte[szBufSize];
        int szLen = 0;
        byte[] szData = null;
        if(isPartner) {
            szData = mPartnerInfo.szData;
        }else {
            szData = mAgentInfo.szData;
        }
        int idx = 0;
        // Walks type-length-value records: a type byte, a length from the next two bytes via
        // Converter.bytesToU16, then the value. For example, a type-5 record at index 0 with
        // length 100 copies bytes 3 to 102 into szBuf and moves to index 103. A type-6 record's
        // status is read from its first two value bytes. Unknown type bytes are skipped one at a
        // time, and a record cut off at the end of szData throws.
        while(idx < szData.length) {
            if(szData[idx] == 5) {
                int len = Converter.bytesToU16(szData[idx+2],szData[idx+1]);
                System.arraycopy(szData, idx+3, szBuf, szLen, len);
                szLen = szLen + len;
                idx = idx + 3 + len;
                continue;
            }else if(szData[idx] == 6) {
                int len = Converter.bytesToU16(szData[idx+2],szData[idx+1]);
                if (isPartner) {
                    mPartnerInfo.szStatus = Converter.bytesToShort(szData[idx+4], szData[idx+3]);
                    gLogger.d(TAG,String.format(Locale.US, "parseSzData: (partner) szStatus=%d", mPartnerInfo.szStatus));
                } else {
                    mAgentInfo.szStatus = Converter.bytesToShort(szData[idx+4], szData[idx+3]);
                    gLogger.d(TAG,String.format(Locale.US, "parseSzData: (agent) szStatus=%d", mAgentInfo.szStatus));
                }
                idx = idx + 3 + len;
                continue;
            }else {
                gLogger.d(TAG,String.format(Locale.US, "parseSzData: (%s) unknown data type=%d", isPartner ? "partner" : "agent", szData[idx]));
                idx = idx + 1;
                continue;
            }
        }
        // With no type-5 data, isGenSzFileDone stays false, so GetSzDataState never moves on and
        // its timer ends the flow; the callers ignore this return value.
        if(szLen == 0) {
            // not contain sensor data
            gLogger.d(TAG,String.format("parseSzData: not contain Sz data"));
            return false;
        }

        if (isPartner) {
            // The whole 3040-byte buffer is passed, with zeros after the first szLen bytes, not
            // just the bytes copied.
            mPartnerInfo.isGenSzFileDone = AncUserTriggerUtils.genSzInputFile(AgentPartnerEnum.PARTNER, szBuf);
            gLogger.d(TAG,String.format("parseSzData: (partner) isGenSzFileDone=%s",mPartnerInfo.isGenSzFileDone));
        } else {
            mAgentInfo.isGenSzFileDone = AncUserTriggerUtils.genSzInputFile(AgentPartnerEnum.AGENT, szBuf);
            gLogger.d(TAG,String.format("parseSzData: (agent) isGenSzFileDone=%s",mAgentInfo.isGenSzFileDone));
        }
        return true;
    }
    // splits the Pz record into its TLV parts: 1 uuThrd, 2 calibrate gains, 3 FIR data, 4 FIR status
    private boolean parsePzData(boolean isPartner) {
        // Fixed 3600-byte FIR buffer. As in parseSzData, overflowing it throws, and
        // RecordSzGetPzDataState catches that as wrong data.
        int pzBufSize = 3600;
        byte[] pzBuf = new byte[pzBufSize];
        int pzLen = 0;
        byte[] pzData = null;
        if(isPartner) {
            pzData = mPartnerInfo.pzData;
        }else {
            pzData = mAgentInfo.pzData;
        }
        int idx = 0;
        while(idx < pzData.length) {
            // Type 1: uuThrd is read from the whole value via Converter.bytesToInt32 and is passed
            // to getAncFFCoef later.
            if(pzData[idx] == 1) {
                int len = Converter.bytesToU16(pzData[idx+2],pzData[idx+1]);
                byte[] readBuf = new byte[len];
                System.arraycopy(pzData, idx+3, readBuf, 0, len);
                if(isPartner) {
                    mPartnerInfo.uuThrd = Converter.bytesToInt32(readBuf);
                }else {
                    mAgentInfo.uuThrd = Converter.bytesToInt32(readBuf);
                }
                gLogger.d(TAG,String.format(Locale.US,"parsePzData: (%s) uuThrd=%d",isPartner?"partner":"agent", isPartner?mPartnerInfo.uuThrd:mAgentInfo.uuThrd));
                idx = idx + 3 + len;
                continue;
            }else if(pzData[idx] == 3) {
                int len = Converter.bytesToU16(pzData[idx+2],pzData[idx+1]);
                System.arraycopy(pzData, idx+3, pzBuf, pzLen, len);
                pzLen = pzLen + len;
                idx = idx + 3 + len;
                continue;
            }else if(pzData[idx] == 4) {
                int len = Converter.bytesToU16(pzData[idx+2],pzData[idx+1]);
                if (isPartner) {
                    mPartnerInfo.pzFirStatus = Converter.bytesToShort(pzData[idx+4], pzData[idx+3]);
                    gLogger.d(TAG,String.format(Locale.US, "parsePzData: (partner) pzFirStatus=%d", mPartnerInfo.pzFirStatus));
                }
                else {
                    mAgentInfo.pzFirStatus = Converter.bytesToShort(pzData[idx+4], pzData[idx+3]);
                    gLogger.d(TAG,String.format(Locale.US, "parsePzData: (agent) pzFirStatus=%d", mAgentInfo.pzFirStatus));
                }
                idx = idx + 3 + len;
                continue;
            }else if(pzData[idx] == 2) {
                int len = Converter.bytesToU16(pzData[idx+2],pzData[idx+1]);
                gLogger.d(TAG,String.format(Locale.US, "parsePzData: length of CalibrateGain=%d", len));
                if(isPartner) {
                    mPartnerInfo.ffCalibrateGain = (float) Converter.bytesToShort(pzData[idx+4],pzData[idx+3]);
                    mPartnerInfo.fbCalibrateGain = (float) Converter.bytesToShort(pzData[idx+6],pzData[idx+5]);
                }else {
                    mAgentInfo.ffCalibrateGain = (float) Converter.bytesToShort(pzData[idx+4],pzData[idx+3]);
                    mAgentInfo.fbCalibrateGain = (float) Converter.bytesToShort(pzData[idx+6],pzData[idx+5]);
                }
                gLogger.d(TAG,String.format(Locale.US,"parsePzData: (%s) ffCalibrateGain=%f", isPartner?"partner":"agent", isPartner? mPartnerInfo.ffCalibrateGain: mAgentInfo.ffCalibrateGain));
                gLogger.d(TAG,String.format(Locale.US,"parsePzData: (%s) fbCalibrateGain=%f", isPartner?"partner":"agent", isPartner? mPartnerInfo.fbCalibrateGain: mAgentInfo.fbCalibrateGain));
                idx = idx + 3 + len;
                continue;
            }else
            {
                gLogger.d(TAG,String.format(Locale.US, "parsePzData: (%s) unknown data type=%d", isPartner ? "partner" : "agent", pzData[idx]));
                idx = idx + 1;
                continue;
            }
        }
        // Without FIR data the file flags stay false, and RecordSzGetPzDataState waits for its
        // timeout.
        if(pzLen == 0) {
            // not contain firData
            gLogger.d(TAG,String.format("parsePzData: not contain Pz FIR data"));
            return false;
        }
        // Pz status and wearing status are derived from pzFirStatus only after the FIR file is
        // written. isGenPzFileDone is false when getPzStatus returns -1, and both file flags are
        // needed before the flow leaves RecordSzGetPzDataState.
        if(isPartner) {
            mPartnerInfo.isGenPzFirFileDone = AncUserTriggerUtils.genPzFirInputFile(AgentPartnerEnum.PARTNER, pzBuf);
            if(mPartnerInfo.isGenPzFirFileDone) {
                mPartnerInfo.pzStatus = AncUserTriggerUtils.getPzStatus(AgentPartnerEnum.PARTNER, mPartnerInfo.pzFirStatus);
                mPartnerInfo.isGenPzFileDone = mPartnerInfo.pzStatus != -1;
                mPartnerInfo.wearingStatus = AncUserTriggerUtils.getWearingStatus(AgentPartnerEnum.PARTNER, mPartnerInfo.pzFirStatus);
            }
        }else {
            mAgentInfo.isGenPzFirFileDone = AncUserTriggerUtils.genPzFirInputFile(AgentPartnerEnum.AGENT, pzBuf);
            if(mAgentInfo.isGenPzFirFileDone) {
                mAgentInfo.pzStatus = AncUserTriggerUtils.getPzStatus(AgentPartnerEnum.AGENT, mAgentInfo.pzFirStatus);
                mAgentInfo.isGenPzFileDone = mAgentInfo.pzStatus != -1;
                mAgentInfo.wearingStatus = AncUserTriggerUtils.getWearingStatus(AgentPartnerEnum.AGENT, mAgentInfo.pzFirStatus);
            }
        }
        gLogger.d(TAG,String.format(Locale.US,"parsePzData: (%s) isGenPzFirFileDone=%s, pzStatus=%d, isGenPzFileDone=%s, wearingStatus=%d", isPartner? "partner" : "agent",
                                                                                                                                                    isPartner? mPartnerInfo.isGenPzFirFileDone : mAgentInfo.isGenPzFirFileDone,
                                                                                                                                                    isPartner? mPartnerInfo.pzStatus : mAgentInfo.pzStatus,
                                                                                                                                                    isPartner? mPartnerInfo.isGenPzFileDone : mAgentInfo.isGenPzFileDone,
                                                                                                                                                    isPartner? mPartnerInfo.wearingStatus: mAgentInfo.wearingStatus));
        return true;
    }
    /**
     * Loads element 0 of each side's default coefficient array into resultCoef for
     * UpdateCoefState. If the partner lookup fails, the agent's resultCoef has already been
     * replaced; callers then go to RestoreCoefState with mIsCalculateFail set.
     */
    private boolean getDefaultCoef() {
        Object[] defaultCoef = AncUserTriggerUtils.getDefaultAncCoef(AgentPartnerEnum.AGENT);
        if(defaultCoef==null)
            return false;
        mAgentInfo.resultCoef = (byte[]) defaultCoef[0];
        if(mIsTws) {
            Object[] defaultCoef1 = AncUserTriggerUtils.getDefaultAncCoef(AgentPartnerEnum.PARTNER);
            if(defaultCoef1==null)
                return false;
            mPartnerInfo.resultCoef = (byte[]) defaultCoef1[0];
        }
        return true;
    }
    /**
     * Sends the final AncUserTriggerSettings to the listener. It stops the state timer, resets the
     * manager's response timeout to TIMEOUT_RACE_CMD_NOT_RSP and logs the time report. Offsets and
     * coefficients are included only for CODE_UPDATE_NEW_COEFFICIENT, while statuses are always
     * included and mapped to sides by mIsAgentRight. For example, with mIsAgentRight true in TWS
     * mode, the agent's uuThrd goes to setRightAncOffset and the partner's to setLeftAncOffset.
     * Outside TWS the other side still gets the partner's defaults, such as -1 statuses.
     */
    private void notifyResult() {
        recordTimeTag("EndFlowdone");
        stopRspTimer();
        mMgr.setRespTimeout(LorvevelAncMgr.TIMEOUT_RACE_CMD_NOT_RSP);
        gLogger.d(TAG,mTimeReport);
        gLogger.d(TAG,String.format(Locale.US,"Total time: %d", (int)System.currentTimeMillis()-mInitTime));
        AncUserTriggerSettings settings = new AncUserTriggerSettings();
        settings.setStatus(mStatusCode);
        settings.setInputPath(AncUserTriggerUtils.INPUT_FOLDER);
        settings.setOutputPath(AncUserTriggerUtils.OUTPUT_FOLDER);
        if(mStatusCode == CODE_UPDATE_NEW_COEFFICIENT) {
            if(mIsAgentRight) {
                settings.setRightAncOffset(mAgentInfo.uuThrd);
                settings.setRightAncData(mAgentInfo.resultCoef);
                if(mIsTws) {
                    settings.setLeftAncOffset(mPartnerInfo.uuThrd);
                    settings.setLeftAncData(mPartnerInfo.resultCoef);
                }
            }else {
                settings.setLeftAncOffset(mAgentInfo.uuThrd);
                settings.setLeftAncData(mAgentInfo.resultCoef);
                if(mIsTws) {
                    settings.setRightAncOffset(mPartnerInfo.uuThrd);
                    settings.setRightAncData(mPartnerInfo.resultCoef);
                }
            }
        }
        settings.setFilter(mFinalAncIndex);
        if(mIsAgentRight) {
            settings.setRightWearingStatus(mAgentInfo.wearingStatus);
            settings.setLeftWearingStatus(mPartnerInfo.wearingStatus);
            settings.setRightPzFirStatus(mAgentInfo.pzFirStatus);
            settings.setLeftPzFirStatus(mPartnerInfo.pzFirStatus);
            settings.setRightPzStatus(mAgentInfo.pzStatus);
            settings.setLeftPzStatus(mPartnerInfo.pzStatus);
            settings.setRightSzStatus(mAgentInfo.szStatus);
            settings.setLeftSzStatus(mPartnerInfo.szStatus);
            settings.setRightMobileStatus(mAgentInfo.mobileStatus);
            settings.setLeftMobileStatus(mPartnerInfo.mobileStatus);
            settings.setRightFFGainStatus(mAgentInfo.ffGainStatus);
            settings.setLeftFFGainStatus(mPartnerInfo.ffGainStatus);
        }else {
            settings.setLeftWearingStatus(mAgentInfo.wearingStatus);
            settings.setRightWearingStatus(mPartnerInfo.wearingStatus);
            settings.setLeftPzFirStatus(mAgentInfo.pzFirStatus);
            settings.setRightPzFirStatus(mPartnerInfo.pzFirStatus);
            settings.setLeftPzStatus(mAgentInfo.pzStatus);
            settings.setRightPzStatus(mPartnerInfo.pzStatus);
            settings.setLeftSzStatus(mAgentInfo.szStatus);
            settings.setRightSzStatus(mPartnerInfo.szStatus);
            settings.setLeftMobileStatus(mAgentInfo.mobileStatus);
            settings.setRightMobileStatus(mPartnerInfo.mobileStatus);
            settings.setLeftFFGainStatus(mAgentInfo.ffGainStatus);
            settings.setRightFFGainStatus(mPartnerInfo.ffGainStatus);
        }
        mListener.onResultUpdate(settings);
    }
    /**
     * Example: after a tag at 1000 ms set the label to RecordPz, a call at 1350 ms with
     * RecordPzDone appends "RecordPz: 350" and starts timing RecordPzDone.
     */
    private void recordTimeTag(String curAction){
        mTimeReport += String.format(Locale.US,"%s: %d\n",mPreAction, (int)System.currentTimeMillis()-mPreTime);
        mPreTime = (int) System.currentTimeMillis();
        mPreAction = curAction;
    }
    /**
     * Restarts the one-shot timeout. The old Timer is cancelled first, so only the latest state's
     * deadline can fire. Failures such as a negative delay are logged, and the state is left
     * without a timer.
     */
    private void startStateTimer(int timeoutValue){
        try{
            stopRspTimer();

            mTimerForStateTimeout = new Timer();
            mTimeoutTaskForStateTimeout = new StateTimeoutTask();
            mTimerForStateTimeout.schedule(mTimeoutTaskForStateTimeout, timeoutValue);
        }catch (Exception e){
            gLogger.e(e);
        }
    }
    /**
     * Timer.cancel discards its scheduled task, so a replaced state's timeout never posts
     * MSG_TIMEOUT; a task already running is not stopped.
     */
    private void stopRspTimer() {
        try{
            if(mTimerForStateTimeout != null){
                mTimerForStateTimeout.cancel();
                mTimerForStateTimeout = null;
            }
        }catch (Exception e){
            gLogger.e(e);
        }
    }
    /**
     * Runs on the Timer's own thread. It cancels the timer and sets mIsTimeout before posting
     * MSG_TIMEOUT, so FinishState's chain can report CODE_TIMEOUT. The current state then moves to
     * FinishState, or, in FinishState, reports CODE_TIMEOUT directly.
     */
    public class StateTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            gLogger.d(TAG, String.format("%s: ERROR_TIMEOUT", getCurrentState().getName()));
            try{
                stopRspTimer();
                mIsTimeout = true;
                Message timeout = new Message();
                timeout.what = MSG_TIMEOUT;
                sendMessage(timeout);
            }catch (Exception e){
                gLogger.e(e);
            }
        }
    }
    /**
     * Splits a received packet: byte 1 is the packet type, bytes 5 and 4 form commandId via
     * Converter.bytesToU16, byte 6 is the status, and the payload starts at byte 7. So raw byte n
     * equals payload byte n - 7, and CheckScenarioState's raw[8] is payload[1]. For example, a
     * 10-byte packet has a 3-byte payload. Both arrays are fresh copies of the input.
     */
    public class RaceStructure {
        public boolean partner;
        public byte packetType;
        public int commandId;
        public byte status;
        public byte[] payload;
        public byte[] raw;
        public RaceStructure(boolean partner, byte[] data) {
            this.partner = partner;
            this.packetType = data[1];
            commandId = Converter.bytesToU16(data[5], data[4]);
            status = data[6];
            payload = new byte[data.length-7];
            System.arraycopy(data, 7, payload, 0, payload.length);
            raw = new byte[data.length];
            System.arraycopy(data, 0, raw, 0, raw.length);
        }
        public final byte[] getPayload() {
            return payload;
        }
        public final int getCommandId() {
            return commandId;
        }
        public final byte[] getRaw() {
            return raw;
        }
        public final byte getPacketType() {
            return packetType;
        }
        public final byte getStatus() {
            return status;
        }
        public final boolean isPartner() {
            return partner;
        }
    }
    /**
     * Progress and data for one earbud, shared by all states. Boolean flags record which replies
     * arrived, and the poll fields track the Pz and Sz pulls. The status fields start at -1, a
     * value the decision checks in GetSzDataState and CalculateState never match.
     */
    public class AncUserTriggerInfo {
        public boolean isClearFlowDone = false;
        public boolean isCheckScenario = false;
        public boolean isStartRecordPz = false;
        public boolean isRecordPzDone = false;
        /**
         * Pz pull cursor. pzPollPacketIndex 0 means the pull has not started; after that it holds
         * the next 1-based packet to request. pzPollByteIndex is where that packet's bytes go in
         * pzData.
         */
        public int pzPollByteIndex = 0;
        public int pzPollPacketIndex = 0;
        public int pzDataPacketCnt = 0;
        public int pzDataSize = 0;
        public byte[] pzData = null;
        public boolean isPollPzDone = false;
        public boolean isStartRecordSz = false;
        public boolean isRecordSzDone = false;
        /**
         * Sz counterparts of the Pz pull fields, used by GetSzDataState.
         */
        public int szPollByteIndex = 0;
        public int szPollPacketIndex = 0;
        public int szDataPacketCnt = 0;
        public int szDataSize = 0;
        public byte[] szData = null;
        public boolean isPollSzDone = false;
        public boolean isGenPzFirFileDone = false;
        public boolean isGenPzFileDone = false;
        public boolean isGenSzFileDone = false;
        public boolean isRestoreCoefDone = false;
        public boolean isUpdateCoefDone = false;
        public boolean isFinishFlowDone = false;
        public boolean isAncOn = false;
        /**
         * Filter index used by genAncOnCmd, which reads only the agent's copy; CheckScenario,
         * UpdateCoef and RestoreCoef states update it.
         */
        public int ancFilterIndex = 0x00;
        public int mobileStatus = -1;
        /**
         * Read from the Pz record, replaced by the calculation result, then sent as 4 bytes ahead
         * of the coefficients and reported as the ANC offset.
         */
        public int uuThrd = -1;
        public float ffCalibrateGain = 0;
        public float fbCalibrateGain = 0;
        public int pzFirStatus = -1;
        public int pzStatus = -1;
        public int szStatus = -1;
        public int wearingStatus = -1;
        public byte[] resultCoef = null;
        public double ffGain = -1;
        public int ffGainStatus = -1;
    }
}
