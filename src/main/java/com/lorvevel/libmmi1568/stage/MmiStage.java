/*
 * Runs one request/response exchange with the device for a command described by an XML layout. The
 * constructor loads the request and response slice layouts, and start() builds the packet and
 * hands the stage to the manager's host scheduler, which pulls the bytes through getData().
 * Incoming packets are filtered by isExpectedResp() and handleResp(); handleResp() reads a status
 * byte and calls parsePayloadAndCheckCompeted(), which decodes the payload against the response
 * layout into a name-to-hex map that the getResponse methods read back. In a non-agent role the
 * built packet is wrapped inside a relay packet, and the reply is unwrapped before matching.
 * Subclasses may build packets and parse payloads themselves instead.
 */
package com.lorvevel.libmmi1568.stage;

import android.content.Context;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.xml.CommandFactory;
import com.lorvevel.libbase.RaceCommand.xml.SlicePackFormat;
import com.lorvevel.libbase.RaceCommand.xml.SliceProperty;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1568.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.BitConverter;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MmiStage implements ILorvevelMmiStage, TxScheduler.ITxScheduledData {
    /**
     * Static, so every stage instance shares it; prePoolCmdQueue uses it as the number of
     * scheduler sends when two or more packets are queued.
     */
    private static int PRE_POLL_SIZE = 4;
    /**
     * Static delay in milliseconds that pollCmdQueue sleeps before sending; zero or less means no
     * delay.
     */
    private static int DELAY_POLL_TIME = 0;
    /**
     * Compared with the incoming type in handleResp and isExpectedResp; in relay mode it holds the
     * relay wrapper's type, not the command's own.
     */
    public byte raceType; //standard behavior, the resp will be 0x5B if request is 0x5A.
    public String stageName = "AirohaMmiStage1568";
    public LorvevelMmiMgr1568 mgr;
    /**
     * Packets waiting to be pulled by getData(); a ConcurrentLinkedQueue, so offers and polls from
     * different threads need no extra locking.
     */
    public Queue<RacePacket> cmdQueue;
    /**
     * Keyed by stageName, so the base stage keeps one entry that genRacePackets replaces;
     * isCompleted and isRetryUpToLimit scan its values, and parsePayloadAndCheckCompeted looks up
     * the entry to set its status.
     */
    public Map<String, RacePacket> packetMap;
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private boolean mIsStopped = false;
    public boolean errorOccurred = false;
    public boolean stopWhenFail = false;
    /**
     * Retries allowed by doRetry; retryCount is pre-incremented, so with the default of 0 the
     * first doRetry call already returns false.
     */
    public int maxRetryCount = 0;
    public int retryCount = 0;
    /**
     * Stays -1 until a response is handled; handleResp sets it from the status byte, and
     * parsePayloadAndCheckCompeted may then overwrite it with 0 or -1.
     */
    public byte status = -1;

    /**
     * The race id a reply must carry; buildStatusPacket overwrites it.
     */
    public int raceId = 0x0;
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;
    public String errorReason = "Unknown";
    public TxSchedulePriority priority = TxSchedulePriority.High;
    private boolean mIsWaitingResp = false;
    public boolean customizedStage = false;
    private AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;//Specific role for relay race roles.
    private Context mCtx;
    private SlicePackFormat mCommandFormat, mCommandResponse;
    /**
     * requestParams holds hex strings keyed by slice name for request slices that have no fixed
     * XML value; responseValues holds expected hex values that override a response slice's XML
     * value, turning that slice into a check instead of an output.
     */
    public Map requestParams = new HashMap(), responseValues = new HashMap();
    /**
     * Parsed map of the last accepted reply; it is null until parsePayloadAndCheckCompeted accepts
     * one, so the getResponse methods need a prior success.
     */
    private Map<String, String> mResponse;
    /**
     * When false, parsePayloadAndCheckCompeted treats the device status as 0, so only the layout
     * match decides success.
     */
    private boolean mCheckStatusCode = true;
    //relay mode Part
    public boolean relayMode = false;
    /**
     * Used only in relay mode: the inner command's race id and type, which the unwrapped reply
     * must carry.
     */
    public int relayRaceId = 0x0D01;
    public byte relayRaceType = 0x5D;
    /**
     * volatile, so threads other than the one running handleResp see the latest result through
     * isRespSuccess.
     */
    public volatile boolean respSuccess;
    /**
     * Set by onSendCompletion and invoked once for each successful parse.
     */
    private XmlCmdCompletion mCompletion;

    public MmiStage(LorvevelMmiMgr1568 pLorvevelMmiMgr, Context ctx, String cmd) {
        this(pLorvevelMmiMgr, ctx, cmd, AgentPartnerEnum.AGENT);
    }

    public MmiStage(LorvevelMmiMgr1568 pLorvevelMmiMgr, Context ctx, String cmd, AgentPartnerEnum partner) {
        this(pLorvevelMmiMgr, ctx, cmd, partner, true);
    }

    /**
     * Loads the request and response layouts named by cmd from the default CommandFactory. The hex
     * race_id and race_type strings are parsed in base 16 after "0x" is stripped, and
     * Byte.parseByte rejects a type above 7F. In the agent role these become the expected reply id
     * and type. In any other role the stage expects the relay wrapper's id and type, and keeps the
     * command's own values as relayRaceId and relayRaceType.
     */
    public MmiStage(LorvevelMmiMgr1568 pLorvevelMmiMgr, Context ctx, String cmd, AgentPartnerEnum partner, boolean checkStatusCode) {
        this(pLorvevelMmiMgr);
        stageName = "Stage_CommonXml_" + cmd;

        mCtx = ctx;
        mCommandFormat = CommandFactory.getDefaultCommandFactory(mCtx).getCommand(cmd);
        mCommandResponse = CommandFactory.getDefaultCommandFactory(mCtx).getResponse(cmd);

        mRole = partner;
        if (mRole == AgentPartnerEnum.AGENT) {
            raceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            // The type comes from the response layout because it is compared against replies; the
            // id comes from the request layout.
            raceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
        } else {
            //relay mode 0x0D01
            raceId = 0x0D01;
            raceType = 0x5D;
            relayRaceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            relayRaceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
            relayMode = true;
        }
        mCheckStatusCode = checkStatusCode;
    }

    /**
     * Base setup used by every constructor. It leaves mCommandFormat null, so a stage built only
     * through this constructor must override genRacePackets, because the XML path dereferences the
     * layout.
     */
    public MmiStage(LorvevelMmiMgr1568 pLorvevelMmiMgr) {
        gLorvevelMmiListenerMgr = pLorvevelMmiMgr.gLorvevelMmiListenerMgr;
        this.mgr = pLorvevelMmiMgr;
        cmdQueue = new ConcurrentLinkedQueue<>();
        packetMap = new LinkedHashMap<>();
        // Reply type used when no XML layout supplies one.
        raceType = 0x5B;
        stageName = this.getClass().getSimpleName();
    }

    /**
     * Gen RacePacket by original command format xml
     *
     * @param race request values by slice name, used for slices without a value in the xml
     * @return raw packet
     */
    private RacePacket genRacePacketWithFormat(Map<String, String> race) {
        // Header values come from the request layout's fixed slices; they are passed to RacePacket
        // separately, so the loop below skips these four header slices when it writes the payload.
        int _raceId = Integer.parseInt(mCommandFormat.getSlice("race_id").value.replace("0x", ""), 16);
        byte _raceType = Byte.parseByte(mCommandFormat.getSlice("race_type").value.replace("0x", ""), 16);


        ByteArrayOutputStream pkt = new ByteArrayOutputStream();
        for (SliceProperty slice : mCommandFormat.format_list) {
            if (!slice.name.equalsIgnoreCase("packet_type") &&
                    !slice.name.equalsIgnoreCase("race_type") &&
                    !slice.name.equalsIgnoreCase("packet_len") &&
                    !slice.name.equalsIgnoreCase("race_id")) {
                // A slice with a fixed XML value uses that value. Otherwise race must hold an
                // entry under the slice name, or the replace call on null throws
                // NullPointerException.
                boolean getUIntFromInputValue = (slice.value == null || slice.value.length() == 0);
                byte[] bs;
                switch (slice.type) {
                    case "uint8":
                        int intValue = (getUIntFromInputValue) ?
                                Integer.parseInt(race.get(slice.name).replace("0x", ""), 16) :
                                Integer.parseInt(slice.value.replace("0x", ""), 16);

                        // Only the low byte is written, so "1FF" becomes 0xFF.
                        pkt.write((byte) (intValue & 0xFF));
                        break;
                    case "uint16":
                        intValue = (getUIntFromInputValue) ?
                                Integer.parseInt(race.get(slice.name).replace("0x", ""), 16) :
                                Integer.parseInt(slice.value.replace("0x", ""), 16);

                        // Masked to 16 bits; the two bytes are written in the order shortToBytes
                        // returns them.
                        bs = Converter.shortToBytes((short) (intValue & 0xFFFF));
                        pkt.write(bs[0]);
                        pkt.write(bs[1]);
                        break;
                    case "uint32":
                        // Parsed as a long so that values from 80000000 to FFFFFFFF don't overflow
                        // Integer.parseInt; the cast keeps the same 32 bits.
                        long longValue = (getUIntFromInputValue) ?
                                Long.parseLong(race.get(slice.name).replace("0x", ""), 16) :
                                Long.parseLong(slice.value.replace("0x", ""), 16);

                        bs = Converter.intToBytes((int) longValue);
                        pkt.write(bs[0]);
                        pkt.write(bs[1]);
                        pkt.write(bs[2]);
                        pkt.write(bs[3]);
                        break;
                    case "uint8_array":
                        // The hex string from race is written byte for byte, so its length sets
                        // this slice's length in the payload.
                        String hexStrValue = race.get(slice.name);
                        hexStrValue = hexStrValue.replace("0x", "");

                        bs = Converter.hexStringToByteArray(hexStrValue);
                        for (byte b : bs) {
                            pkt.write(b);
                        }
                        break;
                }
            }
        }

        byte[] lastPayload = pkt.toByteArray();
        return new RacePacket(_raceType, _raceId, lastPayload);
    }

    /**
     * Gen ResponseMap by original response format xml(key is name in xml; value is slice.value)
     *
     * @param packet response packet content
     * @return parsed response
     */
    private Map<String, String> genResponseWithFormat(byte[] packet) {
        // Set for each slice that has an expected value and checked after that slice, so the first
        // mismatch stops the walk.
        boolean isMisMatch = false;

        Map<String, String> response = new HashMap<>();
        // Offset into packet, starting at 0, so the layout must describe packet from its first
        // byte; packet_len is only skipped by its two bytes and never decoded.
        int startIdx = 0;
        for (SliceProperty slice : mCommandResponse.format_list) {
            if (slice.name.equalsIgnoreCase("packet_len")) {//len not covered (2 byte trigger)
                startIdx += 2;
                continue;
            }

            boolean getUIntFromInputValue = false;
            String temp = slice.value;
            // An expected value set through setResponseUInt16 or setResponseUInt32 takes
            // precedence over the XML's fixed value.
            if (responseValues.containsKey(slice.name)) {
                temp = (String) responseValues.get(slice.name);
            }

            if (temp == null) {
                temp = "";
            }

            // Any non-empty expected value turns the slice into a check against the packet rather
            // than an output, so such slices are absent from the returned map; the getResponse
            // methods fall back to the XML value for them.
            if (!temp.isEmpty()) {
                if (temp.toLowerCase().startsWith("0x")) {
                    temp = temp.substring(2);
                }

                getUIntFromInputValue = true;
            }

            try {
                switch (slice.type) {
                    case "uint8": {
                        if (getUIntFromInputValue) {
                            isMisMatch = ((packet[startIdx] & 0xFF) != Integer.parseInt(temp, 16));
                        } else {
                            response.put(slice.name, "0x" + Converter.byte2HexStr(packet[startIdx]));
                        }

                        startIdx++;
                    }
                    break;
                    case "uint16": {
                        if (getUIntFromInputValue) {
                            // Multi-byte fields are read little-endian: bytes 34 12 at startIdx
                            // compare as 0x1234, and they are stored with the bytes reversed so
                            // the hex reads most significant byte first.
                            isMisMatch = (Converter.bytesToU16(packet[startIdx + 1], packet[startIdx]) != Integer.parseInt(temp, 16));
                        } else {
                            response.put(slice.name, "0x" + Converter.byte2HexStr(new byte[]{packet[startIdx + 1], packet[startIdx]}));
                        }

                        startIdx += 2;
                    }
                    break;
                    case "uint32": {
                        if (getUIntFromInputValue) {
                            // Masking into a long keeps values above 7FFFFFFF unsigned, so they
                            // compare equal with the result of Long.parseLong.
                            isMisMatch = ((Converter.bytesToInt32(new byte[]{packet[startIdx], packet[startIdx + 1], packet[startIdx + 2], packet[startIdx + 3]}) & 0xFFFFFFFFL)
                                    != Long.parseLong(temp, 16));
                        } else {
                            response.put(slice.name, "0x" + Converter.byte2HexStr(
                                    new byte[]{packet[startIdx + 3], packet[startIdx + 2], packet[startIdx + 1], packet[startIdx]}));
                        }

                        startIdx += 4;
                    }
                    break;
                    case "uint8_array": {
                        int length;
                        // "*" takes everything left in the packet, so it only fits as the last
                        // slice; otherwise array_length is a hex byte count.
                        if (slice.array_length.equalsIgnoreCase("*")) {
                            length = packet.length - startIdx;
                        } else {
                            length = Integer.parseInt(slice.array_length.replace("0x", ""), 16);
                        }

                        byte[] bs = new byte[length];
                        System.arraycopy(packet, startIdx, bs, 0, length);
                        response.put(slice.name, "0x" + Converter.byte2HexStr(bs));
                        startIdx += length;
                    }
                    break;
                }

                if (isMisMatch) {
                    gLogger.d(stageName, "isMisMatch = true");
                    return null;
                }
            } catch (Exception e) {
                // Any exception, such as a packet too short for the layout or a non-hex expected
                // value, returns null, and parsePayloadAndCheckCompeted treats null as a failed
                // response.
                gLogger.d(stageName, "Warning = Response is mismatched. packet: " + Converter.byte2HexStr(packet));
                gLogger.d(stageName, "slice.name: " + slice.name + ", slice.type: " + slice.type
                        + ", slice.value: " + slice.value + ", slice.array_length: " + slice.array_length);
                gLogger.e(e);
                return null;
            }
        }

        return response;
    }

    public static int getDelayPollTime() {
        return DELAY_POLL_TIME;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    /**
     * Get XML value from key (Request Race)
     *
     * @param key value inside of the target xml
     * @return key:value
     */
    private String getRequestFormatStringValue(String key) {
        if (mCommandFormat.getSlice(key) == null) {
            return null;
        }

        return mCommandFormat.getSlice(key).value;
    }

    /**
     * Get XML value from key (Response Race)
     *
     * @param key value inside of the target xml
     * @return key:value
     */
    private String getResponseFormatStringValue(String key) {
        if (mCommandResponse.getSlice(key) == null) {
            return null;
        }

        return mCommandResponse.getSlice(key).value;
    }

    /**
     * Send the cmd from command queue
     */
    private void poolCmdToSend() {
        // Each call queues this stage once on the host scheduler, which then calls getData to pull
        // one packet.
        gLogger.d(stageName, "pollCmdQueue: sendToScheduler");
        mgr.getHost().sendToScheduler(this);
    }

    /**
     * Builds the command packet from requestParams. For a non-agent role the whole raw packet
     * becomes the race_cmd_payload of a RELAY_RACE command, whose relay_id comes from the
     * manager's peer destination or, when that is null, from the fixed byte pair (-1, 6).
     */
    private RacePacket produceRacePackets() {
        RacePacket retValue = genRacePacketWithFormat(requestParams);
        if (mRole != AgentPartnerEnum.AGENT) {
            //For partner case
            MmiStage relayRaceStage = new MmiStage(mgr, mCtx, "RELAY_RACE", AgentPartnerEnum.AGENT);
            int relayID;
            if (mgr.getAwsPeerDst() != null) {
                relayID = Converter.bytesToU16(mgr.getAwsPeerDst().Id, mgr.getAwsPeerDst().Type);
            } else {
                Dst dst = new Dst();
                dst.Type = 6;
                dst.Id = -1;
                relayID = Converter.bytesToU16((byte) -1, (byte) 6);
            }

            // The relay stage is built in the agent role, so its own produceRacePackets does not
            // wrap the packet again.
            relayRaceStage.setRequestUInt16("relay_id", (short) relayID);
            relayRaceStage.setRequestArray("race_cmd_payload", retValue.getRaw());
            retValue = relayRaceStage.produceRacePackets();
        }

        return retValue;
    }

    /**
     * Both setters change static values, so the change applies to every stage.
     */
    public static void setDelayPollTime(int prePollTimer) {
        DELAY_POLL_TIME = prePollTimer;
    }

    public static void setPrePollSize(int prePollSize) {
        PRE_POLL_SIZE = prePollSize;
    }

    /**
     * Construct cmd status packet from the first two bytes of the given packet followed by the id 1000
     *
     * @param packet cmd status packet
     * @return status packet
     */
    public final RacePacket buildStatusPacket(byte[] packet) {
        // Also overwrites this stage's raceId and raceType, so afterwards isExpectedResp and
        // handleResp match replies with id 0x0A00 and type 0x5B instead of the XML command's
        // values; packet needs at least two bytes.
        short pktID = 1000;
        raceId = 0x0A00;
        raceType = 0x5B;
        RacePacket retPkt = new RacePacket((byte) 0, (byte) 0x5A, raceId);
        byte[] id = Converter.shortToBytes(pktID);
        byte[] data = new byte[]{packet[0], packet[1], id[0], id[1]};
        retPkt.setPayload(data);
        return retPkt;
    }

    /**
     * Retry packet function. If retryCount less than maxRetryCount, send again, else, failure.
     */
    @Override
    public final boolean doRetry() {
        // The pre-increment counts this attempt: with maxRetryCount 2, the first and second calls
        // retry and the third returns false.
        boolean canRetry = (++retryCount <= maxRetryCount);
        if (canRetry) {
            // Regenerates only when the queue is empty, so a packet that is still queued is not
            // duplicated.
            if (isCmdQueueEmpty()) {
                genRacePackets();
            }
            gLogger.d(stageName, "start to retry");
            // Posting to the manager's handler runs the poll later on that handler's thread rather
            // than inside the caller.
            mgr.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
        }

        return canRetry;
    }

    /**
     * Generate Commands
     */
    public void genRacePackets() {
        // Each call adds one packet to the queue and replaces the packetMap entry for stageName,
        // so isCompleted only tracks the latest packet.
        RacePacket pkt = produceRacePackets();
        cmdQueue.offer(pkt);
        packetMap.put(stageName, pkt);
    }

    @Override
    public final int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public final byte[] getData() {
        gLogger.d(stageName, "getData()");
        // poll removes the packet, so each scheduler pull sends a different packet; it returns
        // null once the queue is empty.
        RacePacket pkt = cmdQueue.poll();
        if (pkt != null) {
            // Only packets that need a response arm the manager's response timer and mark the
            // stage as waiting.
            if (pkt.isNeedResp()) {
                mIsWaitingResp = true;
                mgr.startRspTimer();
            }
            return pkt.getRaw();
        } else {
            gLogger.d(stageName, "getData(): cmd is null");
            return null;
        }
    }

    @Override
    public final String getErrorReason() {
        return errorReason;
    }

    @Override
    public final String getLockerKey() {
        return "AirohaMMI1568";
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return priority;
    }

    @Override
    public final byte getRespType() {
        return raceType;
    }

    //got the value of the response name.
    public byte[] getResponseArray(String name) throws Exception {
        // Values from the parsed reply take precedence; a slice absent from it, such as one
        // checked against a fixed value, falls back to the value in the XML response layout.
        // Throws when neither exists.
        String hexStr = mResponse.get(name);
        if (hexStr != null) return Converter.hexStrToBytes(hexStr.replace("0x", ""));
        hexStr = getResponseFormatStringValue(name);
        if (hexStr == null) {
            throw new Exception("response value not found : " + name);
        }

        return Converter.hexStrToBytes(hexStr.replace("0x", ""));
    }

    //got the value of the response name.
    public int getResponseUInt16(String name) throws Exception {
        String hexStr = mResponse.get(name);
        if (hexStr != null) return Integer.parseInt(hexStr.replace("0x", ""), 16);
        hexStr = getResponseFormatStringValue(name);
        if (hexStr == null) {
            throw new Exception("response value not found : " + name);
        }

        return Integer.parseInt(hexStr.replace("0x", ""), 16);
    }

    //got the value of the response name.
    public long getResponseUInt32(String name) throws Exception {
        // Parsing as a long keeps a uint32 such as FFFFFFFF positive.
        String hexStr = mResponse.get(name);
        if (hexStr != null) return Long.parseLong(hexStr.replace("0x", ""), 16);
        hexStr = getResponseFormatStringValue(name);
        if (hexStr == null) {
            throw new Exception("response value not found : " + name);
        }

        return Long.parseLong(hexStr.replace("0x", ""), 16);
    }

    //got the value of the response name.
    public short getResponseUInt8(String name) throws Exception {
        // Returned as a short so the full byte range 0 to FF stays positive.
        String hexStr = mResponse.get(name);
        if (hexStr != null) return Short.parseShort(hexStr.replace("0x", ""), 16);
        hexStr = getResponseFormatStringValue(name);
        if (hexStr == null) {
            throw new Exception("response value not found : " + name);
        }

        return Short.parseShort(hexStr.replace("0x", ""), 16);
    }

    @Override
    public final String getSimpleName() {
        return this.stageName;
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
    public final void handleResp(int seq, byte[] packet, int length) {
        gLogger.d(stageName, "Rx packet: " + Converter.byte2HexStr(packet));

        // seq is treated as the race id and length as the race type; any reply whose values differ
        // from this stage's raceId and raceType is ignored.
        int uiRaceId = seq;
        if (uiRaceId != raceId || length != raceType) return;

        // Cleared before parsing, so a failure below leaves it false.
        respSuccess = false;
        //check type and status
        byte[] rspPayload;
        int uiRaceType = length;
        if (relayMode) {
            // In relay mode the inner reply is extracted and must carry relayRaceId and
            // relayRaceType; its status is read by the extracter.
            rspPayload = RelayRespExtracter.extractRelayRespPacket(packet);
            uiRaceType = RelayRespExtracter.extractRaceType(rspPayload);
            uiRaceId = RelayRespExtracter.extractRaceId(rspPayload);
            if ((uiRaceType != relayRaceType) || (uiRaceId != relayRaceId)) {
                return;
            }
            status = RelayRespExtracter.extractStatus(uiRaceId, rspPayload);
        } else {
            rspPayload = packet;
            //The status byte position depends on the race id.
            if ((uiRaceId == 0x0900) ||
                    (uiRaceId == 0x0901)) {
                // The status index depends on the id: byte 8 for 0x0900 and 0x0901, byte 6
                // otherwise; a packet too short for that index gives -1.
                status = rspPayload.length > 8 ? rspPayload[8] : (byte) -1;
            } else {
                status = rspPayload.length > 6 ? rspPayload[6] : (byte) -1;
            }
        }
        //Subclasses may override this to parse the payload.
        parsePayloadAndCheckCompeted(uiRaceId, rspPayload, status, uiRaceType);
        //Check Response completed status
        if (status == 0) {
            respSuccess = true;
            // Counted once per successful reply; getCompletedTaskCount reports it alongside
            // getTotalTaskCount.
            mCompletedTaskCount++;
        } else {
            respSuccess = false;
        }
        gLogger.d(stageName, "mStatusCode =" + status);
        gLogger.d(stageName, "mIsRespSuccess =" + respSuccess);
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    /**
     * Check if packetMap is completed
     *
     * @return all packet are status == Success
     */
    @Override
    public final boolean isCompleted() {
        // Returns true only if every packet in packetMap is Success; an empty map also returns
        // true.
        Collection<RacePacket> pktList = packetMap.values();
        for (RacePacket rpckt : pktList) {
            if (rpckt.getPacketStatusEnum() != PacketStatusEnum.Success) {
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
    public final boolean isExpectedResp(int uiRaceId, int rspType, byte[] packet) {
        try {
            if (relayMode) {
                // Shorter relay packets are rejected before extraction, and any exception thrown
                // during extraction also returns false.
                if (packet.length < 9) {
                    return false;
                }

                byte[] rspPayload = RelayRespExtracter.extractRelayRespPacket(packet);
                int u2RaceType = RelayRespExtracter.extractRaceType(rspPayload);
                int u2RaceId = RelayRespExtracter.extractRaceId(rspPayload);

                return ((u2RaceType == relayRaceType) && (u2RaceId == relayRaceId));
            }

            // Agent mode needs both the type and the id to match.
            return (rspType == raceType) && (uiRaceId == raceId);
        } catch (Exception e) {
            gLogger.e(e);
            return false;
        }
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public final boolean isRetryUpToLimit() {
        // Rebuilds the queue from packetMap, clearing it first so earlier entries aren't sent
        // twice. Returns true as soon as any packet has reached its retry limit; otherwise each
        // packet still marked NotSend has its retry counter raised and is queued again.
        cmdQueue.clear();
        Collection<RacePacket> pktList = packetMap.values();
        for (RacePacket rpckt : pktList) {
            if (rpckt.isRetryUpperLimit()) {
                gLogger.d(stageName, "retry reach upper limit: " + rpckt.toHexString());
                return true;
            } else {
                if (rpckt.getPacketStatusEnum() == PacketStatusEnum.NotSend) {
                    rpckt.increaseRetryCounter();
                    cmdQueue.offer(rpckt);
                }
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

    public void onSendCompletion(XmlCmdCompletion completion) {
        mCompletion = completion;
    }

    public void parsePayloadAndCheckCompeted(int act, byte[] packet, byte status, int type) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(packet));
        // Looks up the packet made by genRacePackets; if there is none under stageName, pkt is
        // null and the status update below throws.
        RacePacket pkt = packetMap.get(stageName);
        Map<String, String> response = genResponseWithFormat(packet);

        // This replaces the parameter, not the field, so with checks off a device error still
        // passes when the layout matches.
        status = !mCheckStatusCode ? 0 : status;

        // Success needs both a zero status and a reply that fits the layout. The map is kept for
        // the getResponse methods, and the completion callback runs after the state has been
        // updated.
        if (status == 0 && response != null) {
            mResponse = response;
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            this.status = 0;
            if (mCompletion != null) {
                mCompletion.complete((byte) 0, this);
            }

            return;
        }

        // Error packets are not re-queued by isRetryUpToLimit, which only resends packets marked
        // NotSend.
        pkt.setPacketStatusEnum(PacketStatusEnum.Error);
        //if fail response set status failure
        this.status = -1;
    }

    @Override
    public final void pollCmdQueue() {
        gLogger.d(stageName, " pollCmdQueue mCmdPacketQueue.size() = " + cmdQueue.size());
        if (cmdQueue.size() != 0) {
            // Sleeps on the calling thread, blocking it for DELAY_POLL_TIME milliseconds.
            if (getDelayPollTime() > 0) {
                try {
                    Thread.sleep(getDelayPollTime());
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
            // With two or more packets queued, the stage is handed to the scheduler PRE_POLL_SIZE
            // times (4 by default), whatever the exact queue size; a single packet gets one send.
            if (cmdQueue.size() >= 2) {
                gLogger.d(stageName, " PrePollSize = " + getPrePollSize());
                for (int i = 0; i < getPrePollSize(); i++) {
                    poolCmdToSend();
                }
            } else {
                poolCmdToSend();
            }
        }
    }

    //Set the arbitrary length value to sent.
    public void setRequestArray(String name, byte[] v) {
        // Stored as hex text because genRacePacketWithFormat parses each value back in base 16.
        requestParams.put(name, Converter.byteArrayToHexString(v));
    }

    //Set the request value of the name, parameter: uint16.
    public void setRequestUInt16(String name, short v) {
        requestParams.put(name, Converter.shortToHexStr(v));
    }

    //Set the request value of the name, parameter: uint32.
    public void setRequestUInt32(String name, int v) {
        // The bytes from GetBytes are reversed before formatting, so the string lists them in the
        // opposite order to GetBytes.
        byte[] bytes = BitConverter.GetBytes(v);
        byte[] hex = new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};
        requestParams.put(name, BitConverter.ToString(hex));
    }

    //Set the request value of the name, parameter: byte.
    public void setRequestUInt8(String name, byte v) {
        requestParams.put(name, Converter.byte2HexStr(v));
    }

    //set the response value of the name.
    public void setResponseUInt16(String name, short v) {
        // Storing a value here turns the named response slice into a check in
        // genResponseWithFormat.
        byte[] bytes = BitConverter.GetBytes(v);
        byte[] hex = new byte[]{bytes[1], bytes[0]};
        responseValues.put(name, BitConverter.ToString(hex));
    }

    //set the response value of the name.
    public void setResponseUInt32(String name, int v) {
        byte[] bytes = BitConverter.GetBytes(v);
        byte[] hex = new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};
        responseValues.put(name, BitConverter.ToString(hex));
    }

    @Override
    public final void start() {
        // A stopped stage never builds or sends packets; nothing in this class clears mIsStopped
        // once stop has set it.
        if (mIsStopped) {
            gLogger.d(stageName, "mIsStopped = true");
            return;
        }

        genRacePackets();
        // The total task count is the queue size right after generation.
        mInitQueueSize = cmdQueue.size();
        gLogger.d(stageName, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public final void stop() {
        // Once the queue is cleared, later scheduler pulls through getData return null.
        if (cmdQueue != null) {
            cmdQueue.clear();
        }

        mIsStopped = true;
    }

    /**
     * Used for CommonXML Completion
     */
    public interface XmlCmdCompletion {
        /**
         * Called with act 0 after a successful parse; the stage is passed so the callee can read
         * values through the getResponse methods.
         */
        void complete(byte act, MmiStage stage);
    }
}
