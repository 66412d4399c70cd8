/*
 * Builds a peer key struct from the pending gesture settings and sends it directly with raceId,
 * without relay wrapping. genRacePackets stores the struct in keyStruct, puts two fixed bytes in
 * front and queues the packet under logTag. The parse step ignores replies with other event ids;
 * otherwise it marks the stored packet from the status byte.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetPeerKeyMap extends MmiStage{

    /**
     * The last generated peer key struct, without the two-byte prefix.
     */
    public byte[] keyStruct;

    public MmiStageSetPeerKeyMap(LorvevelMmiMgr158x mMmiMgr){
        super(mMmiMgr);
        logTag = "MmiStageSetPeerKeyMap";
        this.raceId = 2561;
        this.raceType = 91;
    }


    @Override
    public final void genRacePackets() {
        // setParam runs before genPeerKeyStruct, with the current isRelay and gIsAgentRight
        // values.
        KeyActionUtility.setParam(isRelay, gIsAgentRight);
        byte[] setKeyStruct = KeyActionUtility.genPeerKeyStruct(KeyActionInfo.getToSetGestureSetting());
        this.keyStruct = setKeyStruct;
        // The payload is the struct length plus 2. For example, an 8-byte struct gives a 10-byte
        // payload.
        byte[] setKeyActionBytes = new byte[setKeyStruct.length+2];
        setKeyActionBytes[0] = (byte)0xEF;
        setKeyActionBytes[1] = (byte)0xF2;
        System.arraycopy(setKeyStruct, 0, setKeyActionBytes, 2, setKeyStruct.length);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, setKeyActionBytes);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {

        gLogger.d(logTag, "MmiStageSetPeerKeyMap " + (isRelay?"Relay":"")  + " resp packet: " + Converter.byte2HexStr(payload));
        // Compared with raceId itself, since this stage sends the command directly rather than
        // through a relay.
        if(eventId != raceId)
            return;

        RacePacket packet = packetMap.get(logTag);

        // Only the packet status is set here: no listener is notified, and respSuccess and
        // status are never changed.
        final int RACE_ERRCODE_SUCCESS = 0x00 ;
        if(status == RACE_ERRCODE_SUCCESS)
        {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        }else
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }

}
