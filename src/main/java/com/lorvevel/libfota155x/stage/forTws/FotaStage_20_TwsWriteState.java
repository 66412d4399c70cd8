/*
 * Writes a FOTA state to the agent and partner. One constructor sets a single value for both and
 * the other sets separate values; genRacePackets encodes them into a four-byte payload for a
 * command with raceId 0x1c13 that needs a response, and the reply status goes to handleStatus.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_TwsWriteState extends FotaStage {
    /**
     * Both fields are set only in a constructor and are read only in genRacePackets.
     */
    private int mAgentStateEnum;
    private int mPartnerStateEnum;

    /**
     * This constructor gives the agent and the partner the same state.
     */
    public FotaStage_20_TwsWriteState(LorvevelRaceOtaMgr otaMgr, int state) {
        super(otaMgr);

        stageName = "20_TwsWriteState";
        raceId = 0x1c13;
        this.mAgentStateEnum = state;
        this.mPartnerStateEnum = state;

        responseRaceId = 0x5d;
        stageEnum = FotaStageEnum.TwsWriteState;

    }

    public FotaStage_20_TwsWriteState(LorvevelRaceOtaMgr otaMgr, int agentState, int partnerState) {
        super(otaMgr);

        stageName = "20_TwsWriteState";
        raceId = 0x1c13;
        this.mAgentStateEnum = agentState;
        this.mPartnerStateEnum = partnerState;

        responseRaceId = 0x5d;
        stageEnum = FotaStageEnum.TwsWriteState;

    }

    @Override
    public final void genRacePackets() {
        // Each state is written in two bytes, low byte first, agent before partner. For example,
        // agentState 0x0211 and partnerState 0x0005 give the bytes 11 02 05 00. Any bits above the
        // lowest 16 are dropped.
        byte[] payload = new byte[4];
        payload[0] = (byte)(mAgentStateEnum & 0xFF);
        payload[1] = (byte)((mAgentStateEnum >> 8) & 0xFF);

        payload[2] = (byte)(mPartnerStateEnum & 0xFF);
        payload[3] = (byte)((mPartnerStateEnum >> 8) & 0xFF);

        RacePacket racePacket_TwsStartTran = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        packetQueue.offer(racePacket_TwsStartTran);
        packetMap.put(stageName, racePacket_TwsStartTran);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload, byte stageID, int currentDataOffset) {
        logger.d(stageName, "resp status: " + stageID);
        // The response payload is not read; only the status is handed to handleStatus.
        handleStatus(stageID);
    }
}
