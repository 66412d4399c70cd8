/*
 * Erases, on both earbuds in the same commands, the partitions still flagged as differing and not
 * yet erased. genRacePackets walks the agent's and the partner's partition lists in step and pairs
 * the next eligible partition from each into one erase command, keyed by both addresses.
 * parsePayloadAndCheckCompeted marks each command from the addresses echoed in the response, and
 * isCompleted waits until all commands have succeeded.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class FotaStage_24_TwsErasePartition extends FotaStage {
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_24_TwsErasePartition(LorvevelRaceOtaMgr mgr) {
        super(mgr);
        stageName = "24_TwsErasePartition";
        raceId = 0x0432;
        responseRaceId = 0x5D;
        stageEnum = FotaStageEnum.TwsErasePartition;
        txPriority = TxSchedulePriority.Low;
        // gRealEraseCmdCount restarts at zero here and goes up once for each queued erase command.
        gRealEraseCmdCount = 0;
    }

    @Override
    public final void genRacePackets() {
        Collection<PARTITION_DATA> agentDiffPds = FotaStage.getTwsRightDeviceDiffPartitions().values();
        Collection<PARTITION_DATA> partnerDiffPds = FotaStage.getTwsLeftDeviceDiffPartitions().values();

        // agentDiffPds always holds the right-side list, so it1 always walks the agent's
        // partitions and it2 the partner's: right then left when the agent is right, left then
        // right otherwise.
        Iterator<PARTITION_DATA> it1 = otaMgr.checkAgentIsRight() ? agentDiffPds.iterator() : partnerDiffPds.iterator();
        Iterator<PARTITION_DATA> it2 = otaMgr.checkAgentIsRight() ? partnerDiffPds.iterator() : agentDiffPds.iterator();

        byte[] nullArray = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
        // Each round pairs the next eligible partition from each side. Example: agent [A, B, C]
        // and partner [X] give (A, X), then (B, none), then (C, none), so three commands.
        while(it1.hasNext() || it2.hasNext()){
            byte[] it1_temp_addr = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
            byte[] it2_temp_addr = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
            byte[] it1_temp_len = null;
            byte[] it2_temp_len = null;

            while(it1.hasNext() && null == it1_temp_len) {
                PARTITION_DATA pd = it1.next();
                // This skips partitions whose mIsDiff was cleared, such as those the compare
                // stage's getSkipType matched by hash, and partitions already erased. The length
                // field takes placeholderAddr.
                if (pd.mIsDiff && !pd.mIsErased) {
                    it1_temp_addr = pd.mAddr;
                    it1_temp_len = placeholderAddr;
                }
            }

            while(it2.hasNext() && null == it2_temp_len) {
                PARTITION_DATA pd = it2.next();
                if (pd.mIsDiff && !pd.mIsErased) {
                    it2_temp_addr = pd.mAddr;
                    it2_temp_len = placeholderAddr;
                }
            }

            // A side with nothing left is sent with a zero address and a zero length; a round
            // where neither side found a partition queues nothing.
            if (it1_temp_len != null || it2_temp_len != null) {
                if (it1_temp_len == null) {
                    it1_temp_len = nullArray;
                }
                else if (it2_temp_len == null) {
                    it2_temp_len = nullArray;
                }
                RaceCmdTwsStoragePartitionErase tx_cmd = new RaceCmdTwsStoragePartitionErase(otaMgr.getFotaStorageType(), it1_temp_len, it1_temp_addr, otaMgr.getFotaStorageType(), it2_temp_len, it2_temp_addr);
                packetQueue.offer(tx_cmd);
                // This two-address key is rebuilt from the response in
                // parsePayloadAndCheckCompeted.
                packetMap.put(Converter.byte2HexStr(it1_temp_addr) + Converter.byte2HexStr(it2_temp_addr), tx_cmd);
                gRealEraseCmdCount++;
            }
        }

        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public final boolean isCompleted() {
        for (RacePacket cmd : packetMap.values()) {
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {

                // Logs the agent and client addresses of the first unanswered command.
                String DMCMsg = "addr is not resp yet: " + "agent addr = " + Converter.byte2HexStr(cmd.getAddr()) +
                                ", client addr = " + Converter.byte2HexStr(cmd.getClientAddr());

                logger.d(stageName,DMCMsg);

                return false;
            }
        }
        return true;
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int startIndex, byte[] payload, byte status, int payloadLength) {
        logger.d(stageName, "resp status: " + status);

        mResonseCounter ++;
        listenerMgr.notifyAppListenerStatus(String.format(Locale.US, "Erasing: %d / %d", mResonseCounter, mInitialQueuedSize));

        byte[] agentFlashAddr = new byte[4];
        // Offsets 12 and 21 are the agent and client address positions (5 and 14) of the 18-byte
        // request payload, shifted by 7.
        System.arraycopy(payload, 5 + 7, agentFlashAddr, 0, 4);

        byte[] clientFlashAddr = new byte[4];
        System.arraycopy(payload, 14 + 7, clientFlashAddr, 0, 4);

        RacePacket cmd = packetMap.get(Converter.byte2HexStr(agentFlashAddr) + Converter.byte2HexStr(clientFlashAddr));
        if (null != cmd) {
            if (status == 0x00) {
                logger.d(stageName, "cmd.setIsRespStatusSuccess()");
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                logger.d(stageName, "cmd status = " + Converter.byte2HexStr(status));
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }


    /**
     * As an inner class, it takes raceId from the enclosing stage, so every packet carries this
     * stage's command id.
     */
    public class RaceCmdTwsStoragePartitionErase extends RacePacket {
        private byte mAgentStorageType;
        private byte[] mAgentLength;
        private byte[] mAgentFlashAddr;
        private byte mClientStorageType;
        private byte[] mClientLength;
        private byte[] mClientFlashAddr;

        public RaceCmdTwsStoragePartitionErase(byte agentStorageType, byte[] agentLength, byte[] agentFlashAddr, byte clientStorageType, byte[] clientLength, byte[] clientFlashAddr) {
            super(RacePacket.TYPE_CMD_NEED_RESP, raceId);
            this.mAgentStorageType = agentStorageType;
            this.mAgentLength = agentLength;
            this.mAgentFlashAddr = agentFlashAddr;
            this.mClientStorageType = clientStorageType;
            this.mClientLength = clientLength;
            this.mClientFlashAddr = clientFlashAddr;

            // Layout: agent storage type (1), length (4), address (4), client storage type (1),
            // length (4), address (4), 18 bytes in all. Each array must hold at least 4 bytes or
            // arraycopy throws.
            int index = 0;
            byte[] payload = new byte[18];
            payload[index++] = agentStorageType;
            System.arraycopy(mAgentLength, 0, payload, index, 4); index += 4;
            System.arraycopy(mAgentFlashAddr, 0, payload, index, 4); index += 4;
            payload[index++] = mClientStorageType;
            System.arraycopy(mClientLength, 0, payload, index, 4); index += 4;
            System.arraycopy(mClientFlashAddr, 0, payload, index, 4);

            super.setPayload(payload);
            // isCompleted reads these stored addresses back for its log line.
            setAddr(mAgentFlashAddr);
            setClientAddr(mClientFlashAddr);
        }
    }
}
