/*
 * Drives one RACE command exchange for the TxScheduler, with the command and response layouts
 * loaded from an XML format looked up by stage name. start builds the packet from requestParams,
 * queues it in cmdQueue and records it in packetMap under logTag, then asks the host scheduler to
 * pull its bytes through getData. Replies are filtered by isExpectedResp and handleResp, which
 * read the status byte and let parsePayloadAndCheckCompeted decode the payload into mResponse and
 * mark the recorded packet Success or Error. For a non-agent role the command is wrapped in a
 * RELAY_RACE packet, and replies are unwrapped before matching. isRetryUpToLimit re-queues packets
 * still marked NotSend.
 */
package com.lorvevel.libmmi158x.stage;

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
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi158x.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.BitConverter;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MmiStage implements ILorvevelMmiStage, TxScheduler.ITxScheduledData {
    public static boolean gIsAgentRight;
    public LorvevelLogger gLogger;
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;
    public String logTag = "AirohaMmiStage158x";
    public LorvevelMmiMgr158x mmiMgr;
    /**
     * Written on the receive path by handleResp and parsePayloadAndCheckCompeted and read through
     * isRespStatusSuccess; volatile so writes are visible to readers on other threads.
     */
    public volatile boolean respSuccess;
    private boolean mIsStopped = false;
    public boolean errorOccurred = false;
    public boolean stopWhenFail = false;
    /**
     * doRetry increments retryCount before comparing, so retryLimit is the number of extra
     * attempts allowed; with the default 0 the first doRetry already returns false.
     */
    public int retryLimit = 0;
    public int retryCount = 0;
    /**
     * Starts at -1; handleResp stores the device status byte here, then the base parser overwrites
     * it with 0 on success or -1 on failure.
     */
    public byte status = -1;
    /**
     * Race id and type an incoming reply must carry on its outer header; in relay mode these hold
     * the relay envelope values, not the inner command's.
     */
    public int raceId = 0;
    public byte raceType = (byte) 0x5b;
    private int mInitQueueSize = 0;
    /**
     * Counts replies that left status at 0; reported as completed tasks against mInitQueueSize.
     */
    private int mCompletedTaskCount = 0;
    public String errorReason = "Unknown";
    public TxSchedulePriority priority = TxSchedulePriority.High;
    private boolean mIsWaitingResp = false;
    public boolean customizedStage = false;
    private Context mCtx;
    private SlicePackFormat mCommandFormat;
    private SlicePackFormat mCommandResponse;
    private AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;
    /**
     * Request values keyed by slice name, stored as hex text by the setRequest* methods and parsed
     * back by genRacePacketWithFormat.
     */
    public Map requestParams = new HashMap();
    /**
     * Expected reply values keyed by slice name; a non-empty entry overrides the format's fixed
     * value and turns that slice into a match check instead of an extracted field.
     */
    public Map responseParams = new HashMap();
    /**
     * Decoded fields of the last accepted reply as hex strings keyed by slice name; null until a
     * reply has parsed successfully.
     */
    private Map<String, String> mResponse;
    /**
     * When false, the device status byte is ignored and a reply is accepted whenever it matches
     * the response format.
     */
    private boolean mCheckStatusCode = true;
    /**
     * Set only for non-agent roles; raceId/raceType then hold the relay envelope (0xd01/0x5d), and
     * relayRaceId/relayRaceType hold the inner command's id and type from the format.
     */
    public boolean isRelay = false;
    public int relayRaceId = 0xd01;
    public byte relayRaceType = (byte) 0x5d;

    /**
     * ConcurrentLinkedQueue of packets waiting to be handed out one at a time by getData.
     */
    public Queue<RacePacket> cmdQueue;
    /**
     * One entry per stage keyed by logTag, so regenerating replaces the entry while cmdQueue can
     * gain another copy; completion and retry decisions read this map.
     */
    public Map<String, RacePacket> packetMap;

    /**
     * Static, so both settings apply to every stage instance. PRE_POLL_SIZE is how many send
     * requests prePoolCmdQueue issues when two or more packets are queued; DELAY_POLL_TIME is a
     * sleep in milliseconds before each pollCmdQueue send, 0 by default, meaning no delay.
     */
    private static int PRE_POLL_SIZE = 4;
    private static int DELAY_POLL_TIME;

    public MmiStage(LorvevelMmiMgr158x mmiMgr, Context ctx, String stageName) {
        this(mmiMgr, ctx, stageName, AgentPartnerEnum.AGENT);
    }

    public MmiStage(LorvevelMmiMgr158x mmiMgr, Context ctx, String stageName, AgentPartnerEnum role) {
        this(mmiMgr, ctx, stageName, role, true);
    }

    /**
     * Loads the command and response formats for stageName, then derives the ids to match. race_id
     * and race_type are parsed as hex after dropping "0x"; race_type goes through Byte.parseByte,
     * so it must be 0x7f or less. A format without either slice makes the lookup return null, and
     * the replace call then throws.
     */
    public MmiStage(LorvevelMmiMgr158x mmiMgr, Context ctx, String stageName, AgentPartnerEnum role, boolean checkStatusCode) {
        this(mmiMgr);
        logTag = "Stage_CommonXml_" + stageName;
        mCtx = ctx;
        mCommandFormat = CommandFactory.getDefaultCommandFactory(mCtx).getCommand(stageName);
        mCommandResponse = CommandFactory.getDefaultCommandFactory(mCtx).getResponse(stageName);
        mRole = role;
        if (mRole == AgentPartnerEnum.AGENT) {
            // Agent role: the reply carries the request's race_id and the response's race_type,
            // e.g. "0x0CC5" parses to 3269.
            raceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            raceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
        } else {
            // Other roles: replies arrive inside a relay envelope, so the outer match uses
            // 0xd01/0x5d, and the format's ids move to relayRaceId/relayRaceType for matching
            // after unwrapping.
            raceId = 0xd01;
            raceType = 0x5d;

            relayRaceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            relayRaceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
            isRelay = true;
        }

        mCheckStatusCode = checkStatusCode;
    }

    /**
     * Leaves both formats null. The format-based defaults of genRacePackets and
     * parsePayloadAndCheckCompeted would dereference them, so subclasses built this way replace
     * both, as MmiStageGetA2dpCodecInfo does.
     */
    public MmiStage(LorvevelMmiMgr158x mmiMgr) {
        this.gLogger =  LorvevelLogger.getInstance();
        this.gLorvevelMmiListenerMgr = mmiMgr.gLorvevelMmiListenerMgr;
        this.mmiMgr = mmiMgr;
        cmdQueue = new ConcurrentLinkedQueue<>();
        packetMap = new LinkedHashMap<>();
        raceType = (byte) 0x5b;
        logTag = this.getClass().getSimpleName();
    }

    /**
     * Serializes the request into payload bytes in the command format's slice order; header slices
     * are skipped, and race_type and race_id go to the RacePacket constructor instead of the
     * payload.
     */
    private RacePacket genRacePacketWithFormat(Map requestParams) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        int finalRaceid = Integer.parseInt(mCommandFormat.getSlice("race_id").value.replace("0x", ""), 16);
        byte finalRacetype = Byte.parseByte(mCommandFormat.getSlice("race_type").value.replace("0x", ""), 16);

        for (SliceProperty slice : mCommandFormat.format_list) {

            if (slice.name.equalsIgnoreCase("packet_type")) continue;
            if (slice.name.equalsIgnoreCase("race_type")) continue;
            if (slice.name.equalsIgnoreCase("packet_len")) continue;
            if (slice.name.equalsIgnoreCase("race_id")) continue;

            // True when the format gives no fixed value; the value then comes from requestParams,
            // which must hold an entry for the slice or toString on null throws.
            boolean isHex = slice.value == null || slice.value.length() == 0;

            // Slice types other than these four add no bytes. uint8_array is always taken from
            // requestParams.
            switch (slice.type) {
                case "uint8_array": {
                    String arrayStr = requestParams.get(slice.name).toString().replace("0x", "");

                    byte[] bytes = Converter.hexStringToByteArray(arrayStr);

                    for (byte b : bytes) {
                        payload.write(b);
                    }
                    break;
                }
                case "uint8": {
                    int uint8;
                    if (isHex) {
                        // Hex with an optional 0x prefix, e.g. "0x1F" gives 31; only the low 8
                        // bits are written.
                        uint8 = Integer.parseInt(requestParams.get(slice.name).toString().replace("0x", ""), 16);
                    } else {
                        uint8 = Integer.parseInt(slice.value.replace("0x", ""), 16);
                    }
                    payload.write((byte) (uint8 & 0xFF));
                    break;
                }
                case "uint16": {
                    int uint16;
                    if (isHex) {
                        uint16 = Integer.parseInt(requestParams.get(slice.name).toString().replace("0x", ""), 16);
                    } else {
                        uint16 = Integer.parseInt(slice.value.replace("0x", ""), 16);
                    }
                    // Masked to 16 bits, split by Converter.shortToBytes, and written in the order
                    // that method returns.
                    byte[] bytes = Converter.shortToBytes((short) (uint16 & 0xFFFF));
                    payload.write(bytes[0]);
                    payload.write(bytes[1]);
                    break;
                }
                case "uint32": {
                    long uint32;
                    if (isHex) {
                        // Parsed as long so values up to 0xFFFFFFFF fit before narrowing to int
                        // for the 4-byte split.
                        uint32 = Long.parseLong(requestParams.get(slice.name).toString().replace("0x", ""), 16);
                    } else {
                        uint32 = Long.parseLong(slice.value.replace("0x", ""), 16);
                    }
                    byte[] bytes = Converter.intToBytes((int) uint32);
                    payload.write(bytes[0]);
                    payload.write(bytes[1]);
                    payload.write(bytes[2]);
                    payload.write(bytes[3]);
                    break;
                }
            }


        }
        byte[] data = payload.toByteArray();

        return new RacePacket(finalRacetype, finalRaceid, data);
    }

    /**
     * Decodes a reply against the response format, walking packet with the byte cursor idx. A
     * slice with an expected value (the responseParams entry, else the format's fixed value) is
     * compared; a slice without one is copied into the result as a "0x" hex string. Returns null
     * on the first mismatch or on any parse or index error, e.g. a packet shorter than the format.
     */
    private Map<String, String> genResponseWithFormat(byte[] packet) {
        Map map = new HashMap();
        int idx = 0;
        for (SliceProperty slice : mCommandResponse.format_list) {
            boolean isMisMatch = false;
            boolean isEqual = false;

            // packet_len is neither checked nor returned; its two bytes are only skipped.
            if (slice.name.equalsIgnoreCase("packet_len")) {
                idx += 2;
                continue;
            }


            String value = slice.value;
            String defValue = "";
            if (responseParams.containsKey(slice.name)) {
                value = (String) responseParams.get(slice.name);
            }
            if (value == null) {
                value = defValue;
            }

            // A non-empty expected value means compare rather than extract; the 0x prefix is
            // stripped case-insensitively.
            if (!value.isEmpty()) {
                isEqual = true;
                if (value.toLowerCase().startsWith("0x")) {
                    value = value.substring(2);
                }
            }
            try {
                switch (slice.type) {
                    case "uint8": {
                        if (isEqual) {
                            isMisMatch = (packet[idx] & 0xFF) != Integer.parseInt(value, 16);
                        } else {
                            map.put(slice.name, "0x" + Converter.byte2HexStr(packet[idx]));
                        }
                        idx += 1;
                        break;
                    }
                    case "uint16": {
                        if (isEqual) {
                            isMisMatch = Converter.bytesToU16(packet[idx + 1], packet[idx]) != Integer.parseInt(value, 16);
                        } else {
                            // Extraction reverses the two bytes, so wire bytes 34 12 yield "0x"
                            // plus the hex of 12 34.
                            byte[] data = new byte[2];
                            data[0] = packet[idx + 1];
                            data[1] = packet[idx];
                            map.put(slice.name, "0x" + Converter.byte2HexStr(data));
                        }
                        idx += 2;
                        break;
                    }

                    case "uint32": {
                        if (isEqual) {
                            isMisMatch = Converter.bytesToInt32(new byte[]{packet[idx + 0],
                                    packet[idx + 1],
                                    packet[idx + 2],
                                    packet[idx + 3]}) != (int) Long.parseLong(value, 16);
                        } else {
                            // Same reversal over four bytes: wire bytes 78 56 34 12 become the hex
                            // of 12 34 56 78.
                            byte[] data = new byte[4];
                            data[0] = packet[idx + 3];
                            data[1] = packet[idx + 2];
                            data[2] = packet[idx + 1];
                            data[3] = packet[idx];
                            map.put(slice.name, "0x" + Converter.byte2HexStr(data));
                        }
                        idx += 4;
                        break;
                    }
                    case "uint8_array": {
                        int length;
                        // "*" takes everything left in the packet, so any later slice would read
                        // past the end and make the method return null. Otherwise array_length is
                        // hex, e.g. "0x10" copies 16 bytes.
                        if (slice.array_length.equalsIgnoreCase("*")) {
                            length = packet.length - idx;
                        } else {
                            length = Integer.parseInt(slice.array_length.replace("0x", ""), 16);
                        }

                        byte[] dataBytes = new byte[length];
                        System.arraycopy(packet, idx, dataBytes, 0, length);
                        String dataStr = "0x" + Converter.byte2HexStr(dataBytes);
                        map.put(slice.name, dataStr);
                        idx += length;
                        break;
                    }
                }
            } catch (Exception e) {
                // Reached on an index overrun from a short packet or a NumberFormatException from
                // bad hex; either one rejects the whole reply.
                gLogger.d(logTag, "Warning = " + "Response is mismatched. packet: " + Converter.byte2HexStr(packet));
                gLogger.d(logTag, "slice.name: " + slice.name +
                        ", slice.type: " + slice.type +
                        ", slice.value: " + slice.value +
                        ", slice.array_length: " + slice.array_length
                );
                gLogger.e(e);
                return null;
            }
            if (isMisMatch) {
                gLogger.d(logTag, "isMisMatch = true");
                return null;
            }
        }
        return map;
    }

    public static int getDelayPollTime() {
        return DELAY_POLL_TIME;
    }

    public static void setDelayPollTime(int delayTime) {
        DELAY_POLL_TIME = delayTime;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    public static void setPrePollSize(int prePollSize) {
        PRE_POLL_SIZE = prePollSize;
    }

    private String getRequestFormatStringValue(String sliceName) {
        return mCommandFormat.getSlice(sliceName) == null ? null : mCommandFormat.getSlice(sliceName).value;
    }

    private String getResponseFormatStringValue(String sliceName) {
        return mCommandResponse.getSlice(sliceName) == null ? null : mCommandResponse.getSlice(sliceName).value;
    }

    /**
     * Only asks the host to schedule this stage; the scheduler later pulls the bytes through
     * getData.
     */
    private void poolCmdToSend() {
        gLogger.d(logTag, "pollCmdQueue: sendToScheduler");
        this.mmiMgr.getHost().sendToScheduler(this);
    }

    /**
     * The agent role returns the formatted packet unchanged. Other roles serialize the command,
     * then build a RELAY_RACE agent stage whose race_cmd_payload is the raw inner packet and whose
     * relay_id comes from the peer destination; that stage's own agent branch produces the
     * outgoing packet.
     */
    private RacePacket produceRacePackets(){
        RacePacket packet;
        if(mRole == AgentPartnerEnum.AGENT){
            packet = genRacePacketWithFormat(requestParams);
        }else{
            packet = genRacePacketWithFormat(requestParams);
            MmiStage relayStage = new MmiStage(mmiMgr, mCtx, "RELAY_RACE", AgentPartnerEnum.AGENT);

            int val =0;
            // Without a known peer destination, relay_id is built from Id 0xff and Type 0x06.
            if(this.mmiMgr.getAwsPeerDst()!=null){
                val = Converter.bytesToU16(this.mmiMgr.getAwsPeerDst().Id,this.mmiMgr.getAwsPeerDst().Type);
            }else{
                Dst dst =new Dst();
                dst.Type = 0x06;
                dst.Id = (byte)0xff;

                val = Converter.bytesToU16((byte)0xff,dst.Type);
            }
            relayStage.setRequestUInt16("relay_id", (short)val);
            relayStage.setRequestArray("race_cmd_payload", packet.getRaw());

            packet = relayStage.produceRacePackets();
            return packet;
        }
        return packet;
    }

    /**
     * Calling this again adds another queued copy but replaces the packetMap entry.
     */
    public void genRacePackets() {
        RacePacket packet= produceRacePackets();
        cmdQueue.offer(packet);
        packetMap.put(logTag, packet);
    }

    private XmlCmdCompletion mCompletion;

    @Override
    public final int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public final byte[] getData() {
        gLogger.d(logTag, "getData()");

        // Each call hands out at most one packet and returns null when the queue is empty. A
        // packet that needs a reply flags this stage as waiting and starts the manager's response
        // timer before its bytes are returned.
        RacePacket packet = cmdQueue.poll();
        if (packet != null) {
            if (packet.isNeedResp()) {
                mIsWaitingResp = true;
                this.mmiMgr.startRspTimer();
            }

            byte[] b = packet.getRaw();

            return b;
        } else {
            gLogger.d(logTag, "getData(): cmd is null");
            return null;
        }
    }


    @Override
    public final String getErrorReason() {
        return errorReason;
    }

    @Override
    public final String getLockerKey() {
        // Every stage returns this same key, and subclasses cannot change it because the method is
        // final.
        return "AirohaMMI158x";
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return priority;
    }

    @Override
    public final byte getRespType() {
        return raceType;
    }

    /**
     * Builds a fixed command with race id 0xa00 whose payload is the first two bytes of reg
     * followed by the two bytes Converter.shortToBytes gives for 1000, so reg needs at least two
     * bytes. It also rewrites this stage's raceId and raceType, so later reply matching uses
     * 0xa00/0x5B.
     */
    public final RacePacket buildPayloadPacket(byte [] reg) {
            raceId = 0xa00;
            raceType = (byte) 0x5B;
            RacePacket packet = new RacePacket ((byte)0x00,(byte)0x5a,raceId);
            byte [] value =Converter.shortToBytes((short)(1000));
            byte [] payload = new byte[4];
            payload[0] = reg[0];
            payload[1] = reg[1];
            payload[2] = value[0];
            payload[3] = value[1];
            packet.setPayload(payload);
        return packet;
    }


    /**
     * Wraps an already built packet for the peer, using the manager's peer destination or else
     * Type 0x06 with Id 0xff; the result is returned, not queued.
     */
    public final RacePacket wrapInRelay (RacePacket packet){

        RacePacket relPacket = null;
        if(this.mmiMgr.getAwsPeerDst()!=null){
            relPacket = new RaceCmdRelayPass(this.mmiMgr.getAwsPeerDst(),packet);
        }else{
            Dst dst =new Dst();
            dst.Type = 0x06;
            dst.Id = (byte)0xff;
            relPacket = new RaceCmdRelayPass(dst, packet) ;
        }
        return relPacket;
    }

    /**
     * Lookup order for all getResponse* readers: the last accepted reply in mResponse, then the
     * response format's fixed value, else an exception. mResponse is null until a reply has been
     * accepted, so calling earlier throws a NullPointerException.
     */
    public byte[] getResponseArray(String sliceName) throws Exception {

        String value = mResponse.get(sliceName);
        if (value != null) {
            return Converter.hexStrToBytes(value.replace("0x", ""));
        }

        value = getResponseFormatStringValue(sliceName);
        if (value != null) {
            return Converter.hexStrToBytes(value.replace("0x", ""));
        } else {
            throw new Exception("response value not found : " + sliceName);
        }
    }

    /**
     * Parses hex, e.g. "0x1234" gives 4660.
     */
    public int getResponseUInt16(String sliceName) throws Exception {
        String value = mResponse.get(sliceName);
        if (value != null) {
            return Integer.parseInt(value.replace("0x", ""), 16);
        }

        value = getResponseFormatStringValue(sliceName);
        if (value != null) {
            return Integer.parseInt(value.replace("0x", ""), 16);
        } else {
            throw new Exception("response value not found : " + sliceName);
        }
    }

    public long getResponseUInt32(String sliceName) throws Exception {
        String value = mResponse.get(sliceName);
        if (value != null) {
            return Long.parseLong(value.replace("0x", ""), 16);
        }

        value = getResponseFormatStringValue(sliceName);
        if (value != null) {
            return Long.parseLong(value.replace("0x", ""), 16);
        } else {
            throw new Exception("response value not found : " + sliceName);
        }
    }

    /**
     * Returned as short so "0xFF" reads as 255 rather than -1.
     */
    public short getResponseUInt8(String sliceName) throws Exception {
        String value = mResponse.get(sliceName);
        if (value != null) {
            return Short.parseShort(value.replace("0x", ""), 16);
        }

        value = getResponseFormatStringValue(sliceName);
        if (value != null) {
            return Short.parseShort(value.replace("0x", ""), 16);
        } else {
            throw new Exception("response value not found : " + sliceName);
        }
    }

    @Override
    public final String getSimpleName() {
        return logTag;
    }

    @Override
    public final byte getStatus() {
        return status;
    }

    @Override
    public final int getTotalTaskCount() {
        return mInitQueueSize;
    }


    @Override
    public final void handleResp(int respRaceId, byte[] packet, int respRaceType) {
        this.gLogger.d(logTag, "Rx packet: " + Converter.byte2HexStr(packet));
        if (respRaceId == raceId && respRaceType == raceType) {
            respSuccess = false;

            if (isRelay) {
                // Relay replies are unwrapped and dropped unless the inner id and type match
                // relayRaceId/relayRaceType.
                packet = RelayRespExtracter.extractRelayRespPacket(packet);
                respRaceType = RelayRespExtracter.extractRaceType(packet);
                respRaceId = RelayRespExtracter.extractRaceId(packet);

                if (respRaceType != relayRaceType || respRaceId != relayRaceId) {
                    return;
                }
                status = RelayRespExtracter.extractStatus(respRaceId, packet);
            } else {
                // For race ids 0x900 and 0x901 the status byte sits at index 8, otherwise at index
                // 6; a packet too short for that index gives status -1.
                if (respRaceId == 0x900 || respRaceId == 0x901) {
                    status = packet.length > 8 ? packet[8] : (byte) -1;
                } else {
                    status = packet.length > 6 ? packet[6] : (byte) -1;
                }
            }

            parsePayloadAndCheckCompeted(respRaceId, packet, status, respRaceType);

            // Reads the field as the parser left it, so with mCheckStatusCode false a well-formed
            // reply counts as success whatever the device status.
            if (status == 0) {
                respSuccess = true;
                mCompletedTaskCount++;
            } else {
                respSuccess = false;
            }
            gLogger.d(logTag, "mStatusCode =" + status);
            gLogger.d(logTag, "mIsRespSuccess =" + respSuccess);
        } else {
            return;
        }
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    @Override
    public final boolean isCompleted() {
        // True only when every recorded packet is Success; an empty packetMap counts as completed.
        Iterator it = packetMap.values().iterator();
        while (it.hasNext()) {
            RacePacket racePacket = (RacePacket) it.next();
            if (racePacket.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isCustomizedStage() {
        return customizedStage;

    }

    @Override
    public final boolean isErrorOccurred() {
        return errorOccurred;
    }

    @Override
    public final boolean isExpectedResp(int respRaceId, int respRaceType, byte[] packet) {
        try {

            if (isRelay) {
                // too short to hold a relayed response
                if (packet.length < 9) {
                    return false;
                }
                packet = RelayRespExtracter.extractRelayRespPacket(packet);
                respRaceType = RelayRespExtracter.extractRaceType(packet);
                respRaceId = RelayRespExtracter.extractRaceId(packet);

                return (respRaceType == relayRaceType) && (respRaceId == relayRaceId);
            } else {
                return (respRaceType == raceType) && (respRaceId == raceId);
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
        return false;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public final boolean isRetryUpToLimit() {
        this.cmdQueue.clear();
        Iterator it = packetMap.values().iterator();
        while (it.hasNext()) {
            RacePacket racePacket = (RacePacket) it.next();
            if (racePacket.isRetryUpperLimit()) {
                gLogger.d(logTag, "retry reach upper limit: " + racePacket.toHexString());
                return true;
            }
            if (racePacket.getPacketStatusEnum() == PacketStatusEnum.NotSend) {
                racePacket.increaseRetryCounter();
                cmdQueue.offer(racePacket);
            }
        }
        return false;
    }

    @Override
    public final boolean isStopWhenFail() {
        return stopWhenFail;
    }

    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    public interface XmlCmdCompletion {
        void complete(byte status, MmiStage stage);
    }

    public void onSendCompletion(XmlCmdCompletion callBack) {
        mCompletion = callBack;
    }

    /***
     * Override to parse the response
     *
     * @param respRaceId
     * @param packet
     * @param statusCode
     */
    public void parsePayloadAndCheckCompeted(int respRaceId, byte[] packet, byte statusCode, int respRaceType) {
        gLogger.d(logTag, "resp packet: " + Converter.byte2HexStr(packet));

        RacePacket racePacket = packetMap.get(logTag);
        Map<String, String> map = genResponseWithFormat(packet);

        byte status = mCheckStatusCode ? statusCode : 0;

        if (status == 0 && map != null) {
            mResponse = map;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

            respSuccess = true;
            this.status = 0;
            if (mCompletion != null) {
                mCompletion.complete((byte) 0, this);
            }
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);

            this.status = -1;
        }
    }

    @Override
    public final void pollCmdQueue() {
        gLogger.d(logTag, " pollCmdQueue mCmdPacketQueue.size() = " + cmdQueue.size());

        if (cmdQueue.size() != 0) {
            if (DELAY_POLL_TIME > 0) {
                try {
                    Thread.sleep(DELAY_POLL_TIME);
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
            poolCmdToSend();
        }
    }

    @Override
    public final void prePoolCmdQueue() {
        if (cmdQueue.size() != 0) {
            if (cmdQueue.size() >= 2) {
                gLogger.d(logTag, " PrePollSize = " + getPrePollSize());
                for (int i = 0; i < getPrePollSize(); i++) {
                    poolCmdToSend();
                }
            } else {
                poolCmdToSend();
            }
        }
    }

    public void setRequestArray(String name, byte[] value) {
        requestParams.put(name, Converter.byteArrayToHexString(value));
    }

    /**
     * Stored as the hex text from Converter.shortToHexStr, which genRacePacketWithFormat parses
     * back as hex.
     */
    public void setRequestUInt16(String name, short value) {
        requestParams.put(name, Converter.shortToHexStr(value));
    }

    public void setRequestUInt32(String name, int value) {
        byte[] bytes = BitConverter.GetBytes(value);
        byte[] be_bytes = new byte[4];
        be_bytes[0] = bytes[3];
        be_bytes[1] = bytes[2];
        be_bytes[2] = bytes[1];
        be_bytes[3] = bytes[0];

        requestParams.put(name, BitConverter.ToString(be_bytes));
    }

    public void setRequestUInt8(String name, byte value) {
        requestParams.put(name, Converter.byte2HexStr(value));
    }

    /**
     * Stores an expected value: the matching reply slice is then compared instead of extracted,
     * and a different value rejects the reply.
     */
    public void setResponseUInt16(String name, short value) {
        byte[] bytes = BitConverter.GetBytes(value);
        byte[] be_bytes = new byte[2];
        be_bytes[0] = bytes[1];
        be_bytes[1] = bytes[0];

        responseParams.put(name, BitConverter.ToString(be_bytes));
    }

    public void setResponseUInt32(String name, int value) {
        byte[] bytes = BitConverter.GetBytes(value);
        byte[] be_bytes = new byte[4];
        be_bytes[0] = bytes[3];
        be_bytes[1] = bytes[2];
        be_bytes[2] = bytes[1];
        be_bytes[3] = bytes[0];

        responseParams.put(name, BitConverter.ToString(be_bytes));
    }

    @Override
    public final void start() {
        if (mIsStopped) {
            gLogger.d(logTag, "mIsStopped = true");
        } else {
            genRacePackets();
            this.mInitQueueSize = cmdQueue.size();
            gLogger.d(logTag, "mInitQueueSize: " + mInitQueueSize);
            prePoolCmdQueue();
        }

    }

    @Override
    public final void stop() {
        if (cmdQueue != null) {
            cmdQueue.clear();
        }
        mIsStopped = true;
    }

    @Override
    public final boolean doRetry() {
        retryCount++;
        if (retryCount <= retryLimit) {
            if (this.isCmdQueueEmpty()) {
                this.genRacePackets();
            }

            gLogger.d(logTag, "start to retry");
            mmiMgr.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
            return true;
        } else {
            return false;
        }
    }
}
