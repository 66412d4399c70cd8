/*
 * Sets a gain value with command 0x0E0E and reports the gain the device echoes back. The request
 * payload is 0x00, 0x0F, the two bytes of gain and, unless mSyncMode is 0xFF, one sync byte, so it
 * is 4 or 5 bytes long. A reply is accepted when its command id matches and bytes 6 and 7 repeat
 * 0x00 and 0x0F. The echoed gain is then read from bytes 9 and 8.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MmiStageSetAncPassThruGain extends MmiStage{
    public short gain;
    private byte mSyncMode;
    /**
     * This chooses which listener method receives the echoed gain; it does not change the request.
     */
    private boolean mPureGainOnly;
    public MmiStageSetAncPassThruGain(LorvevelMmiMgr mgr, short gain, byte syncMode, boolean pureGainOnly) {
        super(mgr);
        this.gain = gain;
        mSyncMode = syncMode;
        mRaceId = 0x0E0E;
        mRaceRespType = 0x5B;
        mPureGainOnly = pureGainOnly;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x00);
        os.write(0x0F);

        // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so the try block
        // is needed for the code to compile.
        try {
            os.write(Converter.shortToBytes(gain));
            // 0xFF means no sync mode byte is appended
            if (mSyncMode != (byte)0xFF)
                os.write(mSyncMode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] payload = os.toByteArray();
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "MmiStageSetAncPassThruGain resp packet: " + Converter.byte2HexStr(payload));

        RacePacket p = mCmdPacketMap.get(TAG);
        if ( commandId == this.mRaceId && payload[6]==0 && payload[7]==0x0F) {
            short retGain = Converter.bytesToShort(payload[9], payload[8]);
            if (mPureGainOnly)
                gLorvevelMmiListenerMgr.notifySetAncPassThruPureGainOnly(retGain);
            else
                gLorvevelMmiListenerMgr.notifySetAncPassThruGain(retGain);
            // On an accepted reply, status only sets the packet status; mIsRespSuccess and
            // mStatusCode are left as they were.
            if (status ==0) {
                p.setPacketStatusEnum(PacketStatusEnum.Success);
            }
            else {
                p.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
        else {
            // A response that does not echo the command and both leading bytes fails the stage
            // with mStatusCode -1.
            mIsRespSuccess = false;
            mStatusCode = -1;
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
