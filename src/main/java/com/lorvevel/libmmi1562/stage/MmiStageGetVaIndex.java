/*
 * Reads the NV key 0xF2EA with command 0x0A00 and reports its one-byte value through
 * notifyGetVaIndex. The parser reads a length from bytes 6 and 7. A length of 1 in a 9-byte reply
 * reports byte 8 with a true flag, any other accepted reply reports -1 with false, and both cases
 * mark the packet Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndex extends MmiStage{
    private final short NVKEY_ID = (short) 0xF2EA;

    public MmiStageGetVaIndex(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        mExpectedCmdId = 0x0A00;
        mExpectedType = 0x5B;

    }

    @Override
    public final void genRacePackets() {
        // payload = nvkey id + requested length
        byte[] idBytes = Converter.shortToBytes(NVKEY_ID);
        // 0x0064 is 100 in decimal.
        byte[] lengthBytes = Converter.shortToBytes((short) 0x0064);
        byte[] payload = new byte[]{idBytes[0], idBytes[1], lengthBytes[0], lengthBytes[1]};
        RacePacket raceCmd = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP,0x0A00,payload);
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        mLogger.d(mStageName, "MmiStageGetVaIndex " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        if(cmdId != 0x0A00) return;
        short nvkeyLength = Converter.bytesToShort(payload[7], payload[6]);
        // Only a zero length or an exactly 9-byte payload goes on, and anything else returns with
        // no status change. For example, a length of 1 with 10 bytes is dropped, while a length of
        // 0 at any size is kept.
        if(nvkeyLength != 0 && payload.length != 9) return;

        mLogger.d(mStageName, "MmiStageGetVaIndex " + (mRelayMode ? "Relay" : "") + " nvkeyLength: " + nvkeyLength);

        // A 9-byte reply with a length of 2 also falls to the false branch.
        if(nvkeyLength == 1) {
            byte quickTapValue = payload[8];
            mListenerMgr.notifyGetVaIndex((mRelayMode ?
                            AgentPartnerEnum.PARTNER :
                            AgentPartnerEnum.AGENT).getId(),
                    true, quickTapValue);
        } else {
            mListenerMgr.notifyGetVaIndex((mRelayMode ?
                            AgentPartnerEnum.PARTNER :
                            AgentPartnerEnum.AGENT).getId(),
                    false, (byte) -1);
        }

        // Reached for both the true and false reports, so an empty key still counts as success.
        mPktMap.get(mStageName).setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;

    }
}
