/*
 * Starts a user-triggered ANC run by sending module id 0x05 as a two-byte payload under race id
 * 2305. Every later response goes to a LorvevelAncUserTriggerStateMachine instead of being parsed
 * here. genRacePackets queues the packet, raises the response timeout to 60000 and creates the
 * machine, so it must run before isExpectedResp or setStopFlag use mStateMachine. The machine
 * reports through mListener, which forwards state strings and the final settings to the listener
 * manager.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.statemachine.LorvevelAncUserTriggerStateListener;
import com.lorvevel.libanc.statemachine.LorvevelAncUserTriggerStateMachine;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libutils.Converter;

public class AncStageStartAncUserTrigger extends AncStage {
    private LorvevelAncUserTriggerStateMachine mStateMachine;
    private short MODULE_ID = 0x05;
    private byte[] payload = new byte[2];
    private boolean mIsTws;
    private boolean mIsAgentRight;
    private LorvevelAncMgr mMgr;
    private LorvevelAncUserTriggerStateListener mListener = new LorvevelAncUserTriggerStateListener() {

        @Override
        public void onStateUpdate(String stateStr) {
            gLogger.d(stageName, stateStr);
            gLorvevelAncListenerMgr.notifyAncUserTriggerState(stateStr);
        }

        @Override
        public void onResultUpdate(AncUserTriggerSettings ancUserTriggerResult) {
            gLogger.d(stageName, String.format("onResultUpdate"));
            gLorvevelAncListenerMgr.notifyAncUserTriggerResult(ancUserTriggerResult);
            // Popping this stage by name is what ends it, since isExpectedResp never reports a
            // response as handled.
            mMgr.popSpecificStageNContinue(stageName);
        }
    };

    public AncStageStartAncUserTrigger(LorvevelAncMgr ancMgr, boolean isTws,
                                       boolean isAgentRight) {
        super(ancMgr);
        stageName   = "AncStageStartAncUserTrigger";
        mRaceId    = 2305;
        mRespType  = 91;

        mIsTws = isTws;
        mIsAgentRight = isAgentRight;
        mMgr = ancMgr;
    }

    @Override
    public final void genRacePackets() {

        byte payload[] = Converter.shortToBytes(MODULE_ID);
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);

        mCmdQueue.offer(pkt);
        mPacketMap.put(stageName, pkt);

        mAncMgr.setRespTimeout(60000);

        mStateMachine = new LorvevelAncUserTriggerStateMachine(
                "AncUserTriggerStateMachine",
                mMgr,
                mIsTws,
                mIsAgentRight,
                mListener
        );
    }

    @Override
    public final synchronized boolean isExpectedResp(int raceId, int raceType, byte[] dataBytes) {

        // Race id 3329 with type 93 marks a relayed reply, and a relayed reply shorter than 9
        // bytes is dropped before it reaches the machine.
        if (raceId == 3329
                && raceType == 93) {
            mIsRelay = true;

            if (dataBytes.length < 9) {

                return false;
            }
        } else {

            mIsRelay = false;
        }

        try {
            // Relayed replies are unwrapped by RelayRespExtracter so the machine gets the inner
            // packet, with mIsRelay passed alongside it. Exceptions from unwrapping or from the
            // machine are logged and swallowed.
            byte[] dataBytes_new = mIsRelay ? RelayRespExtracter.extractRelayRespPacket(dataBytes) : dataBytes;

            mStateMachine.receiveData(mIsRelay, dataBytes_new);

        } catch (Exception e) {

            gLogger.e(stageName, e.getMessage());
        }

        // responses are handed to the state machine instead
        return false;
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] dataBytes, byte status, int respType) {
        // Completion comes from the state machine's result callback, so this parser only logs.
        gLogger.d(stageName, "Not implement");
    }

    /**
     * Requires genRacePackets to have run first, because mStateMachine is created there.
     */
    public final void setStopFlag(){

        mStateMachine.terminateManually();
    }
}
