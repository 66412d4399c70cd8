/*
 * Requests the gain of module 7 and reports it to listeners. genRacePackets sends the module id as
 * a two-byte payload under command 0x0901 and records the packet under TAG.
 * parsePayloadAndCheckCompeted ignores replies with another id or a non-zero byte 8. It reads the
 * module id from bytes 6 and 7 and, only when that equals passThruModuleId, reads the gain from
 * bytes 9 and 10.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/** Get pass thru gain, only this part is supported now. */
public class MmiStageGetPassThruGain extends MmiStage {


    /**
     * Both the request payload and the reply filter use this id, so changing it changes both.
     */
    public final short passThruModuleId = 7;

    public MmiStageGetPassThruGain(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageGetPassThruGain";

        mRaceId = 0x0901;
        mRaceRespType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        
        // prepare packet structure, byte[] payload       
        byte[] rawPayload = new byte[2];
    
        rawPayload[0] = passThruModuleId;

        // Only rawPayload[0] is used; its value 7 becomes the two payload bytes through
        // shortToBytes.
        byte[] payload = Converter.shortToBytes((short)rawPayload[0]);
  
        // prepare packet
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);

        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int sn) {
    	

		gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));
		// Byte 8 must be zero for the reply to be parsed; otherwise, as with a foreign id, nothing
		// changes.
		if(id != 0x0901 || payload[8] != 0x0000){
			return;
		}
		
		// parse module ID
		short moduleID = Converter.bytesToShort(payload[7], payload[6] );
		gLogger.d(TAG, "module id = " + moduleID);
		  
		if (moduleID == passThruModuleId){ // Only this part is supported now.
		    
		    // gain
		    short gain = Converter.bytesToShort(payload[10], payload[9] );
		    
		    RacePacket packet = mCmdPacketMap.get(TAG);
	        // A non-zero status leaves the stage incomplete and marks the packet NotSend, yet the
	        // gain read above is still reported.
	        if (status == 0) {
	        	packet.setPacketStatusEnum(PacketStatusEnum.Success);
	        	mIsCompleted = true;
	            mStatusCode = 0;
	        } else {
	        	packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
	        }
	        
	        // Runs for both status outcomes whenever the module id matched.
	        gLorvevelMmiListenerMgr.notifyGetPassThruGain(gain);
		}
		
    }

}
