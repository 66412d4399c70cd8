package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Erases one partition on the agent and one on the partner: per role storage type, length[4]
 * (zero when the role has nothing left to erase) and address[4]. The notification (0x5D) echoes
 * both triples after the status.
 */
public class RaceCmdTwsStoragePartitionErase extends RacePacket {
    public RaceCmdTwsStoragePartitionErase(byte agentStorageType, byte[] agentLength, byte[] agentAddress,
                                           byte partnerStorageType, byte[] partnerLength, byte[] partnerAddress) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x0432);
        byte[] payload = new byte[18];
        payload[0] = agentStorageType;
        System.arraycopy(agentLength, 0, payload, 1, 4);
        System.arraycopy(agentAddress, 0, payload, 5, 4);
        payload[9] = partnerStorageType;
        System.arraycopy(partnerLength, 0, payload, 10, 4);
        System.arraycopy(partnerAddress, 0, payload, 14, 4);
        setPayload(payload);
    }
}
