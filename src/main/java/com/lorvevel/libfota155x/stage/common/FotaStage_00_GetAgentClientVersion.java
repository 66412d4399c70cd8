/*
 * Asks the device for the firmware version of one side, agent or partner, chosen by the byte given
 * at construction. The version bytes in the reply are stored on otaMgr through setAgentVersion or
 * setClientVersion, picked by the side the reply names rather than the side requested. A failed
 * status marks the packet NotSend, with resendOnFail turned off for this stage.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_GetAgentClientVersion extends FotaStage {

    /**
     * The agent id default is always replaced by the constructor argument.
     */
    private byte mAgentClientEnum = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_GetAgentClientVersion(LorvevelRaceOtaMgr otaMgr, byte agentClientEnum) {
        super(otaMgr);
        stageName = "00_GetAgentClientVersion";
        resendOnFail = false;
        raceId = 7175;
        mAgentClientEnum = agentClientEnum;
        responseRaceId = 93;
        stageEnum = FotaStageEnum.GetAgentClientVersion;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = mAgentClientEnum;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

        packetQueue.offer(packet);

        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);

        RacePacket packet = packetMap.get(stageName);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // Byte 7 names the side and byte 8 the version length, so a reply under 9 bytes has
        // nothing to parse; the packet still stays Success.
        if (rawData.length < 9) {
            return;
        }

        byte agentOrClient = rawData[7];
        int versionLength = rawData[8] & 0xFF;

        // The length must be non-zero and fit in the bytes after index 8: for a 12-byte reply,
        // lengths 1 to 3 are copied and 4 or more are dropped.
        if (versionLength != 0 && versionLength <= rawData.length - 9) {
            byte[] versionByteArray = new byte[versionLength];
            System.arraycopy(rawData, 9, versionByteArray, 0, versionLength);

            // A side byte matching neither AGENT nor PARTNER is ignored, so no version is stored.
            if (agentOrClient == AgentPartnerEnum.AGENT.getId()) {
                otaMgr.setAgentVersion(versionByteArray);
            } else if (agentOrClient == AgentPartnerEnum.PARTNER.getId()) {
                otaMgr.setClientVersion(versionByteArray);
            }
        }
    }
}
