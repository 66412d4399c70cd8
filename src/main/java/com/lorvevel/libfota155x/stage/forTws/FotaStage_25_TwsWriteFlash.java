/*
 * Splits each partition flagged mIsDiff for the TWS side that checkAgentIsRight selects into
 * 256-byte flash pages and queues one storage page program command per page that is not all 0xFF.
 * Each command's acknowledgment is then tracked by the page's start address. genRacePackets fills
 * packetQueue and packetMap and resets the progress counters. parsePayloadAndCheckCompeted marks
 * the command named by a response address as Success and reports progress. isCompleted holds only
 * once every mapped command is Success. The static gRealWriteCmdCount is zeroed in the constructor
 * and incremented per queued command.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.model.StoragePageData;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Handle sending data to client via race command: storage page program (0x0402)
 *
 */
public class FotaStage_25_TwsWriteFlash extends FotaStage {
	private int mInitialQueuedSize = 0; // UI progress calculate, this is total size
	private int mResonseCounter = 0; // UI progress calculate, increase when got resp

	private byte mPageCount = 1; // Fixed to 1
	private static final int INT_256 = 256; // size of storage data

	/**
	 * initialization
	 */
	public FotaStage_25_TwsWriteFlash(LorvevelRaceOtaMgr mgr) {
		super(mgr);
		stageName = "25_TwsWriteFlash";
		raceId = 0x0402;
		responseRaceId = 0x5D;
		stageEnum = FotaStageEnum.TwsGetEraseStatus;

		txPriority = TxSchedulePriority.Low;
		// The counter is static and shared, so building this stage zeroes it before genRacePackets
		// counts this stage's commands.
		FotaStage.gRealWriteCmdCount = 0;
	}

	@Override
	public final void genRacePackets() {
		// Only one side's partitions are written: the right device's when the agent is right,
		// otherwise the left device's.
		Map<String, PARTITION_DATA> mapRightAgentPaxy = otaMgr.checkAgentIsRight() ? getTwsRightDeviceDiffPartitions() : getTwsLeftDeviceDiffPartitions();

		// Registered partition data to TWS load address.
		for (Map.Entry<String, PARTITION_DATA> entry : mapRightAgentPaxy.entrySet()) {
			PARTITION_DATA partitionData = entry.getValue();
			if (!partitionData.mIsDiff)
				continue;

			// Slicing partition data to 256-byte segment.
			int srcOffset = 0; // file (source) starts from (index) zero.
			// mAddr is decoded with Converter.bytesToInt32 as the flash address where the
			// partition's first byte goes.
			int loadAddr = Converter.bytesToInt32(partitionData.mAddr);
			int segmentSize = partitionData.mDataLen;
			int dstTailAddr = loadAddr + segmentSize;

			// Each pass consumes exactly 256 bytes of source and address, so the loop runs
			// ceil(mDataLen / 256) times; a zero-length partition makes no pages.
			while (loadAddr < dstTailAddr) {
				LinkedList<StoragePageData> StoragePageDataList = new LinkedList<StoragePageData>();
				byte[] payload = new byte[1 + 4 + INT_256];
				Arrays.fill(payload, (byte) 0x00);

				int nextAddr = loadAddr + INT_256;
				int copyLength = INT_256;
				// Example: mDataLen 600 gives pages at offsets 0, 256 and 512, and the last copies
				// 600 - 512 = 88 bytes.
				if (nextAddr > dstTailAddr) { // last segment is shorter than a page
					copyLength = dstTailAddr - loadAddr;
				}

				byte[] storageData = new byte[INT_256];
				// Pre-filling with 0xFF pads a short last page, so the 88-byte example still sends
				// a full 256 bytes with 168 bytes of 0xFF.
				Arrays.fill(storageData, (byte) 0xFF);
				// mData must hold at least srcOffset + copyLength bytes, or arraycopy throws.
				System.arraycopy(partitionData.mData, srcOffset, storageData, 0, copyLength);

				// Pages holding only 0xFF are skipped.
				if (!ContentChecker.isAllDummyHexFF(storageData)) {
					CRC8 crc8 = new CRC8((byte) 0);
					// The CRC covers the whole 256-byte page, padding included, with an initial
					// value of 0.
					crc8.update(storageData);
					byte crc = (byte) crc8.getValue();
					byte[] storageAddress = Converter.intToByteArray(loadAddr);

					payload[0] = crc;
					System.arraycopy(storageAddress, 0, payload, 1, 4);
					System.arraycopy(storageData, 0, payload, 5, INT_256);
					StoragePageDataList.add(new StoragePageData(crc, storageAddress, storageData));
				}

				// The list holds one page or none, so pageCount is 0 or 1.
				int pageCount = StoragePageDataList.size();
				srcOffset += INT_256;
				// Offsets advance before the skip check, so the continue for a blank page still
				// moves to the next page.
				loadAddr += INT_256;

				StoragePageData[] storagePage = new StoragePageData[StoragePageDataList.size()];
				StoragePageData[] storagePageDataArray = StoragePageDataList.toArray(storagePage);
				// A blank page produces no command and no packetMap entry, so isCompleted never
				// waits for it.
				if (storagePageDataArray.length == 0) {
					continue;
				}

				RacePacket cmd = new RaceCmdStoragePageProgram(otaMgr.getFotaStorageType(), (byte) pageCount, storagePageDataArray);
				packetQueue.offer(cmd);

				// Record the command by its start address
				packetMap.put(Converter.byte2HexStr(storagePageDataArray[0].StorageAddress), cmd);
				gRealWriteCmdCount++;
			}
		}

		// Progress is shown as responses counted against the queue size right after generation.
		mInitialQueuedSize = packetQueue.size(); // UI progress calculate, this is total size
		mResonseCounter = 0; // UI progress calculate, increase when got resp
	}

	@Override
	public final boolean isCompleted() {
		// With an empty map, as when every page is blank, the stage counts as completed at once.
		for (RacePacket cmd: packetMap.values()) {
			if(cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
				logger.d(stageName, "addr is not resp yet: " + Converter.byte2HexStr(cmd.getAddr()));
				return false;
			}
		}
		return true;
	}

	/**
	 * Mark cmd as Resp-Status-Success, offer the next cmd to send via mark
	 * @param raceId
	 * @param racePayload
	 * @param status
	 * @param payloadLength
	 */
	@Override
	 public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePayload, byte status, int payloadLength) {
		byte storageType;
		byte pageNum;
    	RacePacket cmd;

    	// Mark this cmd as Resp-Status-Success, offer the next cmd to send
		logger.d(stageName, "resp status: " + status);

	    // A non-zero status is only logged; no command changes state.
	    if (status == 0) {
	        // At least 13 bytes are needed: storage type at index 7, page count at 8 and a 4-byte
	        // address at 9 through 12.
	        if (racePayload == null || racePayload.length < 9 + 4) {
	            logger.e(stageName, "Error: racePayload is too short");
	            return;
	        }
	        storageType = racePayload[7];
	        pageNum = racePayload[8];
	        // Processing goes on after this log; with pageNum 0 the loop below marks the command
	        // NotSend and sets statusCode 16.
	        if (pageNum == 0) {
	            logger.e(stageName, "Error: completedPageCount == 0");
	        }

	        byte[] input = new byte[4];
	        System.arraycopy(racePayload, 9, input, 0, 4);

	        // input holds 4 bytes, so the (i + 1) * 4 bound allows only i = 0, and one address is
	        // handled per response.
	        for (int i = 0; i <= pageNum && (i + 1) * 4 <= input.length; i++) {
	            byte[] input2 = new byte[4];
	            System.arraycopy(input, i * 4, input2, 0, 4);

	            logger.d(stageName, "respAddr = " + Converter.byte2HexStr(input2));
	            cmd = packetMap.get(Converter.byte2HexStr(input2));
	            if(cmd == null) {
					logger.e(stageName, "cmd is null!");
					// statusCode 17 marks a response address that matches no queued command.
					statusCode = 17;
					return;
	            } else {
	                if (status == 0 && pageNum > 0) {
						logger.d(stageName, "cmd.setIsRespStatusSuccess()");

						cmd.setPacketStatusEnum(PacketStatusEnum.Success);
	                } else {
						logger.d(stageName, "cmd status = " + Converter.byte2HexStr(status));

						cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
						statusCode = 16;
						return;
					}
	            }

				// ----- Calculate progress base on initial-queue-size.
				String percentage = String.format(Locale.US, "Programming: %d / %d", ++mResonseCounter, mInitialQueuedSize);
	            listenerMgr.notifyAppListenerStatus(percentage);

				logger.d(stageName, String.format(Locale.US, "Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
				logger.d(stageName, String.format(Locale.US, "Current queue size: %d", packetQueue.size()));

	            if (i == (pageNum - 1)) {
					return;
	            }
	        }
	    }
	}


	/**
	 * Payload layout: storage type, page count, then for each page the 1 + 4 + 256 = 261 bytes
	 * from toRaw; one page gives 263 bytes.
	 */
	public class RaceCmdStoragePageProgram extends RacePacket {
		// Event: Storage Page Program; CMD: 0x0402
		private byte mStoageType;
	    private byte mPageCount;
        private StoragePageData[] mStoragePageData;


	    public RaceCmdStoragePageProgram(byte StoageType, byte PageCount, StoragePageData[] StoragePageData) {
	        // raceId is read from the enclosing stage, 0x0402.
	        super(RacePacket.TYPE_CMD_NEED_RESP, FotaStage_25_TwsWriteFlash.this.raceId);

	        mStoageType = StoageType;
	        mPageCount = PageCount;
	        mStoragePageData = StoragePageData;

	        // The array must hold at least PageCount pages, and each toRaw must return at least
	        // 261 bytes.
	        byte[] payload = new byte[mPageCount * (1 + 4 + INT_256) + 2];
	        payload[0] = mStoageType;
	        payload[1] = mPageCount;

	        for (int i = 0; i < mPageCount; i++) {
	            byte[] RawData = mStoragePageData[i].toRaw();
	            System.arraycopy(RawData, 0, payload, (i * (1 + 4 + INT_256)) + 2, (1 + 4 + INT_256));
	        }

	        setPayload(payload);
	        // The first page's address is stored on the packet, which isCompleted logs for
	        // commands still awaiting a response.
	        setAddr(mStoragePageData[0].StorageAddress);
		}
	}
}
