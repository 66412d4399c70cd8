/*
 * Requests the full SDK version string and reports it unchanged. mIsStatusLength is set so that
 * the status byte handed to the response handler carries the string length. genRacePackets sends a
 * command with no payload and records it under TAG. The handler copies that many bytes from offset
 * 7 and converts them to ASCII.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/** Get the SDK full version. The response status byte holds its length. */
public class MmiStageGetSdkFullVersion extends MmiStage {

    public MmiStageGetSdkFullVersion(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageGetSdkFullVersion";

        mRaceId = 0x0301;
        mRaceRespType = 0x5B;

        mIsStatusLength = true;

    }

    @Override
    public final void genRacePackets() {

        // No payload: the command id alone makes the request.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId);

        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {

        gLogger.d(TAG, "MmiStageGetSdkFullVersion resp status: " + status);
        RacePacket packet = mCmdPacketMap.get(TAG);
        // status is a signed byte, so only lengths 1 to 127 are decoded; for example, status 20
        // copies bytes 7 to 26. Zero or a negative value marks the packet NotSend.
        if (status > 0) {
            byte[] sdkVerHexBytes = Arrays.copyOfRange(payload, 7, 7 + status);
            String sdkFullVerString = Converter.hexToAsciiString(sdkVerHexBytes);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsCompleted = true;
            mStatusCode = 0;
            gLorvevelMmiListenerMgr.notifySdkVersion(sdkFullVerString);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }

}
