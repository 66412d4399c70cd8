/*
 * Builds one command packet from the request slice format for a command id, hands it to the host's
 * transmit scheduler, and parses the matching response into a map of slice name to hex string. The
 * constructors load the request and response formats. For a non-agent role, the command is wrapped
 * inside the packet of a second, agent-role stage, and this stage's raceId and respType take the
 * relay values. start puts the packet into cmdQueue and packetMap and registers with the
 * scheduler. The scheduler pulls bytes through getData, and handleResp reads the status, runs
 * parsePayloadAndCheckCompeted and unlocks the scheduler. The setRequest* calls must come before
 * start, because requestParams is read when the payload is built.
 */
package com.lorvevel.liblogdump.stage;

import android.content.Context;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.xml.CommandFactory;
import com.lorvevel.libbase.RaceCommand.xml.SlicePackFormat;
import com.lorvevel.libbase.RaceCommand.xml.SliceProperty;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogdump.LorvevelDumpListenerMgr;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.BitConverter;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DumpStage implements ILorvevelDumpStage , TxScheduler.ITxScheduledData {


    // ===============================================================================

    public String simpleName = "DumpStage";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public boolean ready = false;
    /**
     * Set by stop; once true, start returns without generating anything.
     */
    private boolean mIsStopped = false;

    public LorvevelDumpListenerMgr dumpListenerMgr;
    public LorvevelDumpMgr dumpMgr;
    public int taskIndex = 0;
    /**
     * Last status byte taken from a response. It stays -1 until a response arrives, and 0 means
     * success after parsing.
     */
    public byte status = -1;

    /**
     * Compared against incoming packets in isExpectedResp and handleResp; for a relayed stage
     * these hold the relay packet's id and type, not the wrapped command's.
     */
    public int raceId = 0;
    public byte respType = 0x5B;


    /**
     * Queue size captured in start right after genRacePackets, reported as the total task count.
     */
    private int mInitQueueSize = 0;
    /**
     * Incremented in handleResp once for each response whose final status is 0.
     */
    private int mCompletedTaskCount = 0;

    /// Error
    public boolean errorOccurred = false;
    public boolean stopWhenFail = false;
    public int retryCount = 0;
    /**
     * doRetry pre-increments retryCount before comparing, so a limit of 0 refuses every retry and
     * a limit of 2 allows two.
     */
    public int retryLimit = 0;
    public String errorReason ="Unknown";

    /**
     * Holds RacePacket objects; getData polls from it and isRetryUpToLimit rebuilds it from
     * packetMap.
     */
    public Queue cmdQueue;
    /**
     * Keyed by simpleName in this class, so calling genRacePackets again replaces the single entry
     * rather than adding one.
     */
    public Map<String, RacePacket> packetMap;
    public TxSchedulePriority priority = TxSchedulePriority.High;
    private AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;


    /**
     * Maps a slice name to a hex string; genRacePacketWithFormat reads it for each slice whose
     * format value is empty.
     */
    public Map requestParams = new HashMap();
    /**
     * Assigned only when a response parses and its status passes; the getResponse* methods
     * dereference it, so call them only after success.
     */
    private Map<String,String> mResponse;
    /**
     * Values here replace the format's expected value for the same slice name when a response is
     * compared.
     */
    public Map responseOverrides = new HashMap();
    /**
     * When false, parsePayloadAndCheckCompeted ignores the device status byte and only the format
     * match decides success.
     */
    private boolean mCheckStatusCode = true;

    /**
     * Static, so the setters below change these values for every stage at once.
     */
    private static int PRE_POLL_SIZE = 4;
    private static int DELAY_POLL_TIME;

    private SlicePackFormat mCommandFormat;
    private SlicePackFormat mCommandResponse;
    private Context mCtx;

    public boolean relayEnabled = false;
    public int relayRaceId = 0x0D01;
    public byte relayRespType = 0x5D;

    /**
     * Written in handleResp and parsePayloadAndCheckCompeted and read through isRespStatusSuccess;
     * volatile lets a reader on another thread see the latest write.
     */
    public volatile boolean respStatusSuccess;

    // ===============================================================================
    public DumpStage(LorvevelDumpMgr dumpMgr, Context context, String commandId) {
        this(dumpMgr, context, commandId, AgentPartnerEnum.AGENT);
    }

    public DumpStage(LorvevelDumpMgr dumpMgr, Context context, String commandId, AgentPartnerEnum role) {
        this(dumpMgr, context, commandId, role, true);
    }


    public DumpStage(LorvevelDumpMgr dumpMgr, Context context, String commandId, AgentPartnerEnum role,boolean checkStatusCode) {
        // Runs the base constructor first so the queues, the manager references and the default
        // simpleName exist before the formats are loaded.
        this(dumpMgr);
        this.simpleName = "Stage_CommonXml_" + commandId;

        mCtx = context;

        // Both lookups use the same command id, so the request and response formats of one command
        // are paired here.
        mCommandFormat = CommandFactory.getDefaultCommandFactory(mCtx).getCommand(commandId);
        mCommandResponse = CommandFactory.getDefaultCommandFactory(mCtx).getResponse(commandId);

        mRole = role;

        // The race_id text is parsed as hex after removing "0x", so "0x0A01" gives 2561.
        // Byte.parseByte with radix 16 accepts race_type values only up to 7F.
        if(role == AgentPartnerEnum.AGENT) {
            raceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            respType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
        }else{

            // the command is wrapped in a relay pass packet
            raceId = 0x0D01;
            respType = 0x5D;

            // The wrapped command's own id and type are kept here so handleResp can check the
            // unwrapped inner response against them.
            relayRaceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            relayRespType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);

            // Makes handleResp unwrap the relay response before reading the status.
            relayEnabled = true;

        }

        mCheckStatusCode = checkStatusCode;

    }

    /**
     * Sets respType to the default response type and simpleName to the runtime class name; the XML
     * constructor then overwrites both.
     */
    public DumpStage(LorvevelDumpMgr dumpMgr) {
        this.dumpListenerMgr = dumpMgr.gLorvevelDumpListenerMgr;
        this.dumpMgr = dumpMgr;
        this.cmdQueue = new ConcurrentLinkedQueue<RacePacket>();
        this.packetMap = new LinkedHashMap<String, RacePacket>();
        this.respType = RacePacket.TYPE_RESPONSE;
        this.simpleName = this.getClass().getSimpleName();
    }



    // ===================================================================================================================================
    @Override
    public final byte getStatus() {
        return status;
    }

    @Override
    public final String getSimpleName() {
        return simpleName;
    }

    @Override
    public final int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public final int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return this.priority;
    }

    // ---------------------------------------------------------------------------

    @Override
    public final byte[] getData() {
        // Takes one packet per call and returns null when the queue is empty. The manager's
        // response timer is started only for packets that need a response.
        RacePacket packet = (RacePacket) this.cmdQueue.poll();
        byte[] packetRaw = null;
        if (packet != null) {
            if(packet.isNeedResp()){
                dumpMgr.startRspTimer();
            }

            packetRaw =packet.getRaw();
        }

        return packetRaw;
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return this.cmdQueue.isEmpty();
    }


    @Override
    public final boolean isCompleted() {
        // True only when every packet in packetMap has status Success; an empty map counts as
        // completed.
        Iterator iterator = this.packetMap.values().iterator();
        while (iterator.hasNext()) {
            if (((RacePacket) iterator.next()).getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------

    @Override
    public final boolean isStopWhenFail() {
        return this.stopWhenFail;
    }


    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public final void start() {

        if (mIsStopped == true) {
            return;
        }

        // Order matters: the packet must be queued before its size is recorded as the total and
        // before the stage registers with the scheduler.
        genRacePackets();
        mInitQueueSize = this.cmdQueue.size();
        logger.d(simpleName, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();

    }

    @Override
    public final void stop() {
        // Only queued packets are dropped; packetMap keeps its entries, so isCompleted still
        // reflects what was sent.
        if (cmdQueue != null) {
            cmdQueue.clear();
        }
        mIsStopped = true;
    }

    @Override
    public final void pollCmdQueue() {
        logger.d(simpleName, " pollCmdQueue mCmdPacketQueue.size() = " + this.cmdQueue.size());
        if (this.cmdQueue.size() != 0) {
            // The sleep runs on the calling thread before registering. If the sleep is interrupted
            // the error is only logged, and the send still happens.
            int DelayPollTime = getDelayPollTime();

            if (DelayPollTime > 0) {
                try {
                    Thread.sleep(DelayPollTime);
                } catch (Exception error) {
                    logger.e(error);
                }
            }
            poolCmdToSend();
        }
    }

    @Override
    public final void prePoolCmdQueue() {
        // Each poolCmdToSend registers the stage with the scheduler once. With two or more packets
        // queued it registers getPrePollSize() times (4 by default), otherwise once; later getData
        // calls on an empty queue get null.
        if (cmdQueue.size() != 0) {
            if (cmdQueue.size() >= 2) {
                logger.d(simpleName, " PrePollSize = " + getPrePollSize());
                for (int i = 0; i < getPrePollSize(); i++) {
                    poolCmdToSend();
                }
            } else {
                poolCmdToSend();
            }
        }
    }

    @Override
    public final String getErrorReason() {
        return this.errorReason;
    }

    @Override
    public final boolean isErrorOccurred() {
        return this.errorOccurred;
    }

    @Override
    public final byte getRespType() {
        return this.respType;
    }

    @Override
    public final boolean isExpectedResp(int raceId, int packetType, byte[] rawData) {
        boolean result;

        // relay pass response
        if (packetType == 0x5D) {
            // Only the outer relay id is checked here; the inner packet's type and id are checked
            // after unwrapping in handleResp.
            result = (raceId == this.raceId);
        } else {
            result = (packetType == this.respType && raceId == this.raceId);
        }

        return result;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return respStatusSuccess;
    }

    @Override
    public final void handleResp(int raceId, byte[] rawData, int packetType) {

        // Responses for other race ids are ignored entirely, leaving status and the scheduler lock
        // untouched.
        if (raceId == this.raceId) {
            logger.d(simpleName, "Rx packet: " + Converter.byte2HexStr(rawData));

            // Cleared first so a reader sees failure until this response has been fully evaluated.
            respStatusSuccess = false;

            if(relayEnabled) {

                // The inner packet is extracted, and its type and id replace the outer values. An
                // inner packet that does not match relayRespType and relayRaceId returns before
                // the scheduler is unlocked.
                rawData = RelayRespExtracter.extractRelayRespPacket(rawData);
                packetType = RelayRespExtracter.extractRaceType(rawData);
                raceId = RelayRespExtracter.extractRaceId(rawData);
                if (packetType != relayRespType || raceId != relayRaceId){
                    return;
                }
                status = RelayRespExtracter.extractStatus(raceId,rawData);

            }else {

                // these race ids carry the status at a different offset
                if (raceId == 0x0900 || raceId == 0x0901) {
                    // Used on the non-relay path only.
                    status = rawData[8];
                }

                else {
                    status = rawData[6];
                }

                if(raceId != this.raceId && packetType != this.respType)
                    return;
            }

            // Parsing may overwrite status with 0 or -1. For example, a status byte of 0 with a
            // response that does not match the format ends as -1, so the check below marks failure
            // and does not count the task.
            this.parsePayloadAndCheckCompeted(raceId, rawData, status, packetType);

            // Every stage uses the same fixed key from getLockerKey.
            dumpMgr.getHost().unlockScheduler(getLockerKey());

            if (status == 0) {
                respStatusSuccess = true;
                mCompletedTaskCount++;
            }else {
                respStatusSuccess = false;
            }
            logger.d(simpleName, "mStatusCode =" + status);
            logger.d(simpleName, "mIsRespSuccess =" + respStatusSuccess);
        }

    }


    @Override
    public final boolean doRetry() {

        // With retryLimit 2, the first two calls return true and the third returns false. A new
        // packet is generated only if the queue is empty, so requeued packets are not duplicated.
        if (++retryCount <= retryLimit) {
            if (isCmdQueueEmpty()) {
                genRacePackets();
            }
            logger.d(simpleName, "start to retry");

            // Posting to the manager's handler makes the optional delay and the send run on that
            // handler's thread instead of the caller's.
            dumpMgr.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });

            return true;
        }
        return false;
    }

    @Override
    public final boolean isRetryUpToLimit() {
        // Empties the queue and rebuilds it from packetMap. It returns true as soon as any packet
        // has reached its retry limit. Otherwise every non-Success packet is requeued, and those
        // in Sent or Error state get their retry counter raised and are reset to NotSend.
        cmdQueue.clear();

        Collection<RacePacket> packetValues = packetMap.values();
        for (RacePacket packet : packetValues) {
            if (packet.isRetryUpperLimit()) {
                logger.d(simpleName, "retry reach upper limit: " + packet.toHexString());
                return true;
            } else {
                if (packet.getPacketStatusEnum() != PacketStatusEnum.Success) {
                    if (packet.getPacketStatusEnum() == PacketStatusEnum.Sent || packet.getPacketStatusEnum() == PacketStatusEnum.Error) {
                        logger.d(simpleName, "retry cmd: " + packet.toHexString());
                        packet.increaseRetryCounter();
                        packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
                    }
                    cmdQueue.offer(packet);
                }
            }
        }

        return false;
    }


    /**
     * Callback run only when a response parses successfully, with status 0 and this stage.
     */
    public interface XmlCmdCompletion{
        void complete(byte status, DumpStage stage);
    }

    private XmlCmdCompletion mCompletion;

    public void onSendCompletion(XmlCmdCompletion completion) {
        this.mCompletion = completion;
    }

    // ===================================================================================================================================
    public void genRacePackets() {

        // The packet goes into both the send queue and packetMap, and packetMap is later used to
        // judge completion and retries.
        RacePacket cPacket = produceRacePackets();

        cmdQueue.offer(cPacket);
        packetMap.put(simpleName, cPacket);
    }

    /**
     * Marks the stored packet Success or Error and sets this.status to 0 or -1 to match. On
     * success it also stores the parsed map and runs the completion callback.
     */
    public void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetType) {
        logger.d(simpleName,"resp packet: " + Converter.byte2HexStr(rawData));

        // Get Packet(key) from packet map
        RacePacket packet = packetMap.get(simpleName);

        // fill response data to user
        Map<String,String> response = genResponseWithFormat(rawData);
        byte mStatusCode = 0;
        // With status checking off, a nonzero device status still succeeds as long as the response
        // matches its format.
        if (mCheckStatusCode) {
            mStatusCode = status;
        }

        // A null response means a mismatch or a parse error in genResponseWithFormat.
        if (mStatusCode == 0x00 && response != null) {
            mResponse = response;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            respStatusSuccess = true;
            this.status = 0;
            if(mCompletion != null){
                mCompletion.complete(this.status, this);
            }
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = -1;
        }


    }


    public static int getDelayPollTime()
    {
        return DELAY_POLL_TIME;
    }

    public static int getPrePollSize()
    {
        return PRE_POLL_SIZE;
    }

    public static void setDelayPollTime(int delayTime)
    {
        DELAY_POLL_TIME = delayTime;
    }

    public static void setPrePollSize(int pollSize)
    {
        PRE_POLL_SIZE = pollSize;
    }

    @Override
    public final String getLockerKey() {
        // A constant shared by every stage, so unlockScheduler in handleResp always releases the
        // same lock.
        return "LorvevelMMI";
    }

    /**
     * For the agent role, returns the packet built from requestParams. For any other role, that
     * packet's raw bytes become the race_cmd_payload of a RELAY_RACE stage in the agent role, so
     * the nested call does not wrap a second time.
     */
    private RacePacket produceRacePackets() {

        RacePacket packet = genRacePacketWithFormat(requestParams);
        if(mRole != AgentPartnerEnum.AGENT) {

            // wrap the command in a relay race packet for the partner
            DumpStage stage = new DumpStage(dumpMgr, mCtx, "RELAY_RACE", AgentPartnerEnum.AGENT);

            int destId;
            // The destination is built from the peer Dst's Id and Type, in that argument order,
            // when the manager has one, and from fixed bytes otherwise.
            if(dumpMgr.getAwsPeerDst() != null){
                destId = Converter.bytesToU16(dumpMgr.getAwsPeerDst().Id, dumpMgr.getAwsPeerDst().Type);
            } else {
                Dst dst = new Dst();
                dst.Type = 6;
                dst.Id = -1;
                destId = Converter.bytesToU16((byte) -1, (byte) 6);
            }

            stage.setRequestUInt16("relay_id", (short) destId);
            stage.setRequestArray("race_cmd_payload", packet.getRaw());

            packet = stage.produceRacePackets();
        }

        return packet;

    }

    /**
     * Wraps an already built packet in RaceCmdRelayPass, using the same fallback destination as
     * produceRacePackets when no peer Dst is set.
     */
    public final RacePacket wrapWithRelay(RacePacket rp) {
        if(dumpMgr.getAwsPeerDst() != null) {
            return new RaceCmdRelayPass(dumpMgr.getAwsPeerDst(), rp);
        }

        Dst dst = new Dst();
        dst.Type = 6;
        dst.Id = -1;

        return new RaceCmdRelayPass(dst, rp);
    }

    /**
     * extraData must hold at least two bytes. The payload is those two bytes followed by the two
     * bytes Converter.shortToBytes gives for 1000.
     */
    public final RacePacket buildPollPacket(byte[] extraData) {
        RacePacket packet = new RacePacket((byte) 0, (byte) 90, raceId);
        byte[] interval = Converter.shortToBytes((short)1000);
        byte[] payload = new byte[]{extraData[0], extraData[1], interval[0], interval[1]};
        packet.setPayload(payload);
        return packet;
    }

    // ===================================================================================================================================

    private RacePacket genRacePacketWithFormat(Map parameters) {
        // The type and id go into the RacePacket constructor, which is why the header slices are
        // skipped in the payload loop below.
        int reqRaceId = Integer.parseInt(mCommandFormat.getSlice("race_id").value.replace("0x",""), 16);
        byte reqRaceType = Byte.parseByte(mCommandFormat.getSlice("race_type").value.replace("0x",""), 16);

        ByteArrayOutputStream payloadOutput = new ByteArrayOutputStream();
        for(SliceProperty slice : mCommandFormat.format_list){
            if(slice.name.equalsIgnoreCase("packet_type") ||
                slice.name.equalsIgnoreCase("race_type") ||
                    slice.name.equalsIgnoreCase("packet_len") ||
                    slice.name.equalsIgnoreCase("race_id")){

                continue;
            }

            boolean isUserInput = false;
            // An empty or null format value means the slice is filled from parameters by name, so
            // every such slice needs an entry there before start.
            if(slice.value == null||slice.value.length() == 0){
                //user want to input the value
                isUserInput = true;
            }

            switch (slice.type) {
                case "uint8":
                {
                    if(isUserInput){
                        String sliceValue = (String)parameters.get(slice.name);
                        // The hex text is masked to one byte; "0x3C" writes the single byte 60.
                        byte convertValue = (byte)(Integer.parseInt(sliceValue.replace("0x", ""), 16) & 0xFF);
                        payloadOutput.write(convertValue);
                    }else{
                        byte convertValue = (byte)(Integer.parseInt(slice.value.replace("0x", ""), 16) & 0xFF);
                        payloadOutput.write(convertValue);
                    }
                    break;
                }
                case "uint16":
                {

                    if(isUserInput){
                        String sliceValue = (String)parameters.get(slice.name);
                        short convertValue = (short) (Integer.parseInt(sliceValue.replace("0x", ""), 16) & 0xFFFF);
                        // "0x0102" becomes 258 and is written as the two bytes from
                        // Converter.shortToBytes, in the order returned.
                        byte[] bytes = Converter.shortToBytes(convertValue);

                        payloadOutput.write(bytes[0]);
                        payloadOutput.write(bytes[1]);
                    }else{
                        short convertValue = (short) (Integer.parseInt(slice.value.replace("0x", ""), 16) & 0xFFFF);
                        byte[] bytes = Converter.shortToBytes(convertValue);

                        payloadOutput.write(bytes[0]);
                        payloadOutput.write(bytes[1]);
                    }
                    break;
                }
                case "uint32":
                {
                    if(isUserInput){
                        String sliceValue = (String)parameters.get(slice.name);
                        // Long.parseLong accepts values above 7FFFFFFF, and the int cast then
                        // keeps the low 32 bits for intToBytes.
                        long convertValue = (Long.parseLong(sliceValue.replace("0x", ""), 16) & 0xFFFFFFFF);
                        byte[] bytes = Converter.intToBytes((int)convertValue);

                        payloadOutput.write(bytes[0]);
                        payloadOutput.write(bytes[1]);
                        payloadOutput.write(bytes[2]);
                        payloadOutput.write(bytes[3]);
                    }else{
                        long convertValue = (Long.parseLong(slice.value.replace("0x", ""), 16) & 0xFFFFFFFF);
                        byte[] bytes = Converter.intToBytes((int) convertValue);

                        payloadOutput.write(bytes[0]);
                        payloadOutput.write(bytes[1]);
                        payloadOutput.write(bytes[2]);
                        payloadOutput.write(bytes[3]);
                    }
                    break;
                }
                case "uint8_array":
                {
                    // Arrays are always taken from parameters, whatever the format's value holds.
                    String sliceValue = (String)parameters.get(slice.name);
                    byte[] convertValue = Converter.hexStringToByteArray(sliceValue.replace("0x", ""));
                    for (int i = 0, len = convertValue.length; i < len; i++) {
                        payloadOutput.write(convertValue[i]);
                    }
                    break;
                }
                // Slice types other than the four above add no bytes to the payload.
                default:
                    break;
            }
        }

        byte[] payload = payloadOutput.toByteArray();

        RacePacket packet = new RacePacket(reqRaceType, reqRaceId, payload);

        return packet;
    }

    /**
     * Walks the response format over rawData from offset 0, header included. Slices with an
     * expected value, from the format or an override, are compared and not stored. Empty slices
     * are stored as "0x" plus hex. Any mismatch, or any exception such as reading past the end,
     * returns null.
     */
    private Map<String, String> genResponseWithFormat(byte[] rawData) {
        Map<String, String> originalResponse = new HashMap();

        int index = 0;
        boolean isMisMatch = false;
        for(SliceProperty slice : mCommandResponse.format_list) {

            // The length field is skipped by its two bytes and never compared or stored.
            if (slice.name.equalsIgnoreCase("packet_len")) {
                index = index + 2;
                continue;
            }

            String compareValue = slice.value;

            // Overrides take priority over the format's value.
            if (responseOverrides.containsKey(slice.name)) {
                compareValue = (String) responseOverrides.get(slice.name);
            }

            if(compareValue == null){
                compareValue = "";
            }

            boolean isCompare = false;
            if(compareValue.isEmpty()){
                isCompare = false;
            }else{
                isCompare = true;

                if(compareValue.toLowerCase().startsWith("0x")){
                    compareValue = compareValue.substring(2);
                }
            }

            try{

                switch(slice.type){
                    case "uint8":{

                        if(isCompare){
                            int convertValue = rawData[index] & 0xFF;
                            isMisMatch = convertValue != Integer.parseInt(compareValue, 16);
                        }else {
                            String responseValue = "0x" + Converter.byte2HexStr(rawData[index]);
                            originalResponse.put(slice.name, responseValue);
                        }
                        index++;
                        break;
                    }
                    case "uint16":{

                        if(isCompare){
                            // The byte at index+1 comes first, both for the comparison and for the
                            // stored text, so bytes 34 12 are stored as 0x1234.
                            int convertValue = Converter.bytesToU16(rawData[index+1], rawData[index]);
                            isMisMatch = convertValue != Integer.parseInt(compareValue, 16);
                        }else {
                            byte[] array = {rawData[index + 1], rawData[index]};
                            String responseValue = "0x" + Converter.byte2HexStr(array);
                            originalResponse.put(slice.name, responseValue);
                        }

                        index = index + 2;
                        break;
                    }
                    case "uint32":{

                        if(isCompare){
                            long convertValue = (Converter.bytesToInt32(new byte[]{rawData[index], rawData[index + 1], rawData[index + 2], rawData[index + 3]}) &0xFFFFFFFFL);
                            isMisMatch = convertValue != Long.parseLong(compareValue, 16);
                        }else {
                            // Same reversal as uint16: bytes 78 56 34 12 are stored as 0x12345678.
                            byte[] array = {rawData[index + 3], rawData[index + 2], rawData[index + 1], rawData[index]};

                            String responseValue = "0x" + Converter.byte2HexStr(array);
                            originalResponse.put(slice.name, responseValue);

                        }

                        index = index + 4;

                        break;
                    }
                    case "uint8_array":{
                        int sizeInQuestion = -1;

                        // "*" takes every remaining byte; any other length is hex text. A length
                        // larger than what remains makes arraycopy throw, and the catch below
                        // returns null.
                        if(slice.array_length.equalsIgnoreCase("*")){
                            sizeInQuestion = rawData.length - index;
                        }else{
                            sizeInQuestion = Integer.parseInt(slice.array_length.replace("0x", ""), 16);
                        }

                        byte[] array = new byte[sizeInQuestion];
                        System.arraycopy(rawData, index, array, 0, sizeInQuestion);

                        String responseValue = "0x" + Converter.byte2HexStr(array);
                        originalResponse.put(slice.name, responseValue);

                        index = index + sizeInQuestion;

                        break;
                    }
                }
            } catch (Exception error){
                logger.d(simpleName,"Warning = Response is mismatched. packet: " + Converter.byte2HexStr(rawData));
                logger.d(simpleName, "slice.name: " + slice.name + ", slice.type: "+ slice.type + ", slice.value: " + slice.value + ", slice.array_length: " +slice.array_length);
                logger.e(error);

                //Don't break for catch error, return NULL will be the best choice for user.
                return null;
            }

            // Checked after each slice, so the first mismatching slice ends parsing.
            if(isMisMatch){
                //Don't break for isMisMatch, return NULL will be the best choice for user.
                logger.d(simpleName, "isMisMatch = true");
                return null;
            }
        }


        return originalResponse;
    }

    ///////////////////////////////////////////////////////////////////////////

    public void setRequestUInt8(String name, byte value) {
        // Stored as hex text, which genRacePacketWithFormat parses back with radix 16.
        String requestValue = Converter.byte2HexStr(value);
        requestParams.put(name, requestValue);
    }

    public void setRequestUInt16(String name, short value) {
        String requestValue = Converter.shortToHexStr(value);
        requestParams.put(name, requestValue);
    }

    public void setRequestUInt32(String name, int value) {

        byte[] reverse = BitConverter.GetBytes(value);
        // The four bytes from BitConverter.GetBytes are reversed before ToString builds the hex
        // text stored for the slice.
        reverse = new byte[]{reverse[3], reverse[2], reverse[1], reverse[0]};
        String requestValue = BitConverter.ToString(reverse);
        requestParams.put(name, requestValue);
    }

    public void setRequestArray(String name, byte[] value) {
        String requestValue = Converter.byteArrayToHexString(value);
        requestParams.put(name, requestValue);
    }

    ///////////////////////////////////////////////////////////////////////////

    public short getResponseUInt8(String name) throws Exception {
        // The parsed value is read first. If absent, the fixed value from the response format is
        // used, so compared slices can be read too; if both are missing, the method throws.
        String responseValue = mResponse.get(name);
        if (responseValue != null) {
            return Short.parseShort(responseValue.replace("0x", ""), 16);
        }

        responseValue = getResponseFormatStringValue(name);
        if (responseValue != null) {
            return Short.parseShort(responseValue.replace("0x", ""), 16);
        }

        throw new Exception("response value not found : " + name);
    }

    public int getResponseUInt16(String name) throws Exception {
        String responseValue = mResponse.get(name);
        if (responseValue != null) {
            return Integer.parseInt(responseValue.replace("0x", ""), 16);
        }

        responseValue = getResponseFormatStringValue(name);
        if (responseValue != null) {
            return Integer.parseInt(responseValue.replace("0x", ""), 16);
        }

        throw new Exception("response value not found : " + name);
    }

    public long getResponseUInt32(String name) throws Exception {
        String responseValue = mResponse.get(name);
        if (responseValue != null) {
            return Long.parseLong(responseValue.replace("0x",""), 16);
        }

        responseValue = getResponseFormatStringValue(name);
        if (responseValue != null) {
            return Long.parseLong(responseValue.replace("0x",""), 16);
        }

        throw new Exception("response value not found : " + name);
    }

    public byte[] getResponseArray(String name) throws Exception {
        String responseValue = mResponse.get(name);
        if (responseValue != null) {
            return Converter.hexStrToBytes(responseValue.replace("0x",""));
        }

        responseValue = getResponseFormatStringValue(name);
        if (responseValue != null) {
            return Converter.hexStrToBytes(responseValue.replace("0x",""));
        }

        throw new Exception("response value not found : " + name);
    }

    ///////////////////////////////////////////////////////////////////////////
    private String getResponseFormatStringValue(String name)
    {
        // Returns null when the slice is missing; the constructor's parse of race_id or race_type
        // then fails for such a format.
        if(mCommandResponse.getSlice(name)== null){
            return null;
        }

        return  mCommandResponse.getSlice(name).value;
    }

    private String getRequestFormatStringValue(String name)
    {
        if(mCommandFormat.getSlice(name)== null){
            return null;
        }

        return  mCommandFormat.getSlice(name).value;
    }

    ///////////////////////////////////////////////////////////////////////////

    public void setResponseUInt16(String name, short value) {
        // Stores a value that genResponseWithFormat uses as the expected one for this slice,
        // instead of the format's value.
        byte[] reverse = BitConverter.GetBytes(value);
        reverse = new byte[]{reverse[1], reverse[0]};
        String requestValue = BitConverter.ToString(reverse);
        responseOverrides.put(name, requestValue);
    }

    public void setResponseUInt32(String name, int value) {
        byte[] reverse = BitConverter.GetBytes(value);
        reverse = new byte[]{reverse[3], reverse[2], reverse[1], reverse[0]};
        String requestValue = BitConverter.ToString(reverse);
        responseOverrides.put(name, requestValue);
    }

    private void poolCmdToSend() {
        // Registers this stage with the host scheduler, which later pulls packet bytes through
        // getData.
        dumpMgr.getHost().sendToScheduler(this);
    }


    // =================================================================================================================================
}
