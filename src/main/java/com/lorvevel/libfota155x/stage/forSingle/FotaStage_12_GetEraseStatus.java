/*
 * Splits the firmware input stream into 0x1000-byte blocks kept in a static map shared through
 * FotaStage, then sends one request asking which blocks of the agent partition are already erased.
 * genRacePackets fills that map, queues the request and sets the global erase and write command
 * counts. parsePayloadAndCheckCompeted finds the request again by address and role, copies the
 * reply's bitmap into each block's mIsErased flag, and sets skipType so later compare or erase
 * stages can be skipped.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FotaStage_12_GetEraseStatus extends FotaStage {

	/**
	 * Queue size right after this stage's request is offered; used as the denominator of the
	 * progress message.
	 */
	private int mInitialQueuedSize = 0;
	private int mResonseCounter = 0;
	/**
	 * Blocks marked erased by the latest reply; restarts from zero on each reply.
	 */
	private int mErasedNum = 0;

	public FotaStage_12_GetEraseStatus(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		stageName = "12_GetEraseStatus";
		raceId = 0x0433;
		responseRaceId = 0x5D;
		stageEnum = FotaStageEnum.GetEraseStatus;
	}

	@Override
	public final void genRacePackets() {
		byte storageType = otaMgr.getFotaStorageType();
		AgentPartnerEnum partner = AgentPartnerEnum.AGENT;
		int partition_start_address = otaMgr.getFotaAgentPartitionStartAddress();


		byte[] partitionStartAddress_bytes = Converter.intToByteArray(
				partition_start_address);
		// Runs before the read loop, which adds one entry per block to the shared static map.
		FotaStage.newSingleDeviceDiffPartitions();


		InputStream inputStream = otaMgr.getFotaInputStream();


		String address_hex_str = Converter.byte2HexStr(partitionStartAddress_bytes);

		int total_partition_size = 0;
        byte[] dataReadBytes = new byte[0x1000];
        Arrays.fill(dataReadBytes, (byte) 0xFF);

        int bytesread = 0;
        try {
            // Each read advances the total and the address by a full 0x1000 even when it returned
            // fewer bytes, while bytesread goes with the block. For example, a start of 0x00100000
            // and a 0x2800-byte stream read in full blocks give blocks at 0x00100000, 0x00101000
            // and 0x00102000 and a total of 0x3000.
            while ((bytesread = inputStream.read(dataReadBytes, 0, dataReadBytes.length)) != -1) {
                total_partition_size += dataReadBytes.length;
                byte[] addressBytes = Converter.intToByteArray((partition_start_address));
                String addressKey = Converter.byte2HexStr(addressBytes);
                PARTITION_DATA pData;
                pData = new PARTITION_DATA(
                        addressBytes
                        , dataReadBytes
                        , bytesread
                );
                FotaStage.putSingleDeviceDiffPartition(addressKey, pData);
                partition_start_address += dataReadBytes.length;
            }
        } catch (Exception e) {
            // A read failure reports EXCEPTION and returns before any request is queued.
            errorEnum = FotaErrorEnum.EXCEPTION;
            listenerMgr.notifyAppListenerError(stageEnum, errorEnum, e.getMessage());
            return;
        }

        byte[] partitionLen_bytes = Converter.intToByteArray(
                total_partition_size
        );
        RaceCmdStorageGetPartitionErasedStatus packet = new RaceCmdStorageGetPartitionErasedStatus(
                (byte)partner.ordinal()
                ,storageType
                , partitionStartAddress_bytes
                , partitionLen_bytes
        );
        packetQueue.offer(packet);
        // The key joins the hex start address and the hex partner ordinal; the reply handler
        // rebuilds it from the reply's address and role bytes.
        packetMap.put(address_hex_str + Converter.byte2HexStr((byte) partner.ordinal()), packet);

        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;
        // For example, 3 stored blocks give an erase count of 3 and a write count of 48.
        gTotalWriteCmdCount = (gTotalEraseCmdCount = FotaStage.getSingleDeviceDiffPartitions().values().size()) * 16;
    }

	@Override
	public final void parsePayloadAndCheckCompeted(int Byte_payload_pos_cmdId, byte[] fullPayloadBytes, byte status, int payloadLength) {
        logger.d(stageName, "resp status: " + status);
		this.listenerMgr.notifyAppListenerStatus(String.format(Locale.US,"GetPartitionEraseStatus: %d / %d", ++mResonseCounter, mInitialQueuedSize));

		int current_offset = 7;
		// The ten bytes from index 7 are type, role, a 4-byte address and a 4-byte length. A
		// shorter reply is dropped without changing any packet status.
		if (fullPayloadBytes == null || fullPayloadBytes.length < current_offset + 10) {
			logger.d(stageName, "invalid response length");
			return;
		}
		byte type_from_res = fullPayloadBytes[current_offset++];
		byte role_from_res = fullPayloadBytes[current_offset++];

        logger.d(stageName, "role: " + Converter.byte2HexStr(role_from_res));

		byte[] temp_4_bytes_from_res = new byte[4];
		System.arraycopy(fullPayloadBytes, current_offset, temp_4_bytes_from_res, 0, 4);
		current_offset += 4;

        logger.d(stageName, "partitionAddress: " + Converter.byte2HexStr(temp_4_bytes_from_res));

		byte[] temp_4_bytes_from_res_3 = new byte[4];
		System.arraycopy(fullPayloadBytes, current_offset, temp_4_bytes_from_res_3, 0, 4);
		current_offset += 4;

		int partitionLength = Converter.bytesToInt32(temp_4_bytes_from_res_3);

        logger.d(stageName, "partitionLength: " + Converter.byte2HexStr(temp_4_bytes_from_res_3));


		// One bitmap bit per 0x1000 block, so a length of 0x3000 gives 3 bits.
		int totalBitNum = partitionLength / 0x1000;

        logger.d(stageName, "totalBitNum: " + totalBitNum);


		String addressKey = Converter.byte2HexStr(temp_4_bytes_from_res);


		RacePacket packet = packetMap.get(addressKey + Converter.byte2HexStr(role_from_res));
		// If no packet matches, no status is recorded, but the bitmap is still applied.
		if (packet != null) {
			if (status != 0) {
				logger.d(stageName,"cmd error");
				packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
				return;
			}else {
				logger.d(stageName, "cmd success");
				packet.setPacketStatusEnum(PacketStatusEnum.Success);
			}
		}

		// Two more bytes hold the bitmap's byte count; if they are missing, the packet is marked
		// NotSend.
		if (fullPayloadBytes.length < current_offset + 2) {
			logger.d(stageName, "invalid response length");
			if (packet != null) {
				packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
			}
			return;
		}

		byte temp_2_byte_from_res_1[] = new byte[2];
		System.arraycopy(fullPayloadBytes, current_offset, temp_2_byte_from_res_1, 0, 2);
		current_offset += 2;

        logger.d(stageName, "eraseStatusSize: " + Converter.byte2HexStr(temp_2_byte_from_res_1));


		int eraseStatusByteLen = Converter.bytesToU16(temp_2_byte_from_res_1[1], temp_2_byte_from_res_1[0]);

		logger.d(stageName, "eraseStatusByteLen: " + eraseStatusByteLen);

		// The claimed bitmap size must fit in the remaining bytes; otherwise nothing is applied.
		if (eraseStatusByteLen > fullPayloadBytes.length - current_offset) {
			logger.d(stageName, "invalid eraseStatusByteLen");
			if (packet != null) {
				packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
			}
			return;
		}


		byte[] eraseStatus = new byte[eraseStatusByteLen];
		System.arraycopy(fullPayloadBytes, current_offset, eraseStatus, 0, eraseStatusByteLen);

        logger.d(stageName, "eraseStatus: " + Converter.byte2HexStr(eraseStatus));


		mErasedNum = 0;
		PARTITION_DATA pData;
		List<PARTITION_DATA> oderedValue = new ArrayList<>(FotaStage.getSingleDeviceDiffPartitions().values());

		// Bits are capped by the reported length, the bitmap size and the block count. Bit i comes
		// from byte i/8 with mask 0x80 >> (i%8), so i = 9 checks byte 1 with mask 0x40, and it
		// sets the i-th value in the map's iteration order.
		int bitLimit = Math.min(totalBitNum, Math.min(eraseStatus.length * 8, oderedValue.size()));
		for (int i = 0; i < bitLimit; i++) {
			int byteNum = i / 8;
			int bitNum = i % 8;
			boolean isErased = false;

			int bitCode = 0x80 >> bitNum;
			if ((eraseStatus[byteNum] & bitCode) == bitCode)
				isErased = true;

			pData = oderedValue.get(i);
			pData.mIsErased = isErased;
			if (isErased)
				++mErasedNum;
		}

		for (int i = 0; i < eraseStatus.length; i++) {
			logger.d(stageName,"eraseStatus: " + Integer. toBinaryString(eraseStatus[i] & 0xFF) .replace(' ', '0'));
		}

        // check compare or not
		if (mErasedNum == getSingleDeviceDiffPartitions().size()) {
			skipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
		} else if(!oderedValue.isEmpty() && oderedValue.get(0).mIsErased){ //check skip compare
			skipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
		}
	}
}
