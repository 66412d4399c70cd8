/*
 * Builds a binary RACE command from a named XML command definition, hands it to the host's
 * transmit scheduler and checks the matching response back into named hex values. The constructor
 * and the setRequest* methods configure a stage; start() then turns requestParams into a packet,
 * queues it, records it in sentPackets and asks the scheduler to pull it through getData().
 * Incoming packets are screened by isExpectedResp() and decoded by handleResp(); handleResponse()
 * then checks them slice by slice, marks the recorded packet Success or Error and fires the
 * completion callback, after which the getResponse* methods read the parsed values. For a partner
 * role the command is wrapped inside a RELAY_RACE command and responses are matched on the inner
 * packet's type and id.
 */
package com.lorvevel.libha.stage;

import android.content.Context;
import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.xml.CommandFactory;
import com.lorvevel.libbase.RaceCommand.xml.SlicePackFormat;
import com.lorvevel.libbase.RaceCommand.xml.SliceProperty;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libha.LorvevelHaListenerMgr;
import com.lorvevel.libha.LorvevelHaMgr;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.BitConverter;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HaStage implements ILorvevelHaStage, TxScheduler.ITxScheduledData  {
    /**
     * Shared by every stage instance; pollCmdQueue sleeps this many milliseconds on the calling
     * thread before each send, and 0 disables the pause.
     */
    private static int DELAY_POLL_TIME = 0;
    /**
     * Also shared by all instances: how many pulls prePoolCmdQueue requests when two or more
     * packets are queued, whatever the actual queue size.
     */
    private static int PRE_POLL_SIZE = 4;

    /**
     * Keyed by stageName, so each enqueue replaces the previous packet of this stage;
     * handleResponse, isCompleted and isRetryUpToLimit read packet statuses from here.
     */
    public Map sentPackets;
    public LorvevelHaListenerMgr gLorvevelHaListenerMgr;
    /**
     * Volatile so a value written while handling a response is visible to readers on other
     * threads.
     */
    public volatile boolean respStatusSuccess;
    public String stageName = "AirohaHaStage158x";
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Holds packets waiting for getData(); the constructor makes it a ConcurrentLinkedQueue, so
     * offers and polls from different threads need no lock.
     */
    public Queue cmdPacketQueue;
    public boolean errorOccurred = false;
    public boolean stopWhenFail = false;
    /**
     * doRetry compares the already incremented retryCount against this, so the default 0 allows no
     * retry at all.
     */
    public int retryLimit = 0;
    public int retryCount = 0;
    /**
     * 0xFF means no accepted response; handleResponse sets 0x00 only when the status code and
     * every checked slice pass.
     */
    public byte status = (byte) 0xFF;
    public int raceId = 0;
    /**
     * Outer type matched against incoming packets and returned by getRespType; in relay mode it is
     * the relay wrapper's type, not the command's own.
     */
    public byte raceType = 0x5B;

    public String errorReason = "Unknown";
    public TxSchedulePriority priority = TxSchedulePriority.High;
    /**
     * Queue size captured by start() right after enqueueing and reported as the total task count.
     */
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;
    private boolean mIsStopped = false;

    public boolean customizedStage = false;
    public LorvevelHaMgr haMgr;
    /**
     * Values captured from the last accepted response, keyed by slice name as "0x"-prefixed hex
     * text; null until handleResponse accepts one.
     */
    private Map<String, String> mResponse;
    private SlicePackFormat mCommandFormat;
    private SlicePackFormat mCommandResponse;
    /**
     * Hex text for request slices whose definition has no fixed value; genRacePacketWithFormat
     * parses it.
     */
    public Map requestParams = new HashMap();
    /**
     * Expected response values that override the definition; a non-empty entry turns that slice
     * into a check, so a differing field rejects the whole response.
     */
    public Map responseParams = new HashMap();
    /**
     * When true, responses are matched and decoded on the payload extracted from a relay response,
     * against relayRaceId and relayRaceType.
     */
    public boolean relayMode = false;
    public int relayRaceId = 0x0D01;
    public byte relayRaceType = 0x5D;

    /**
     * stageName defaults to the runtime class's simple name, so each subclass gets its own
     * sentPackets key.
     */
    public HaStage(LorvevelHaMgr hal) {
        this.gLorvevelHaListenerMgr = hal.gLorvevelHaListenerMgr;
        this.haMgr = hal;
        cmdPacketQueue = new ConcurrentLinkedQueue();
        sentPackets = new LinkedHashMap();
        raceType = 0x5B;
        stageName = this.getClass().getSimpleName();
    }

    public HaStage(LorvevelHaMgr hal, Context ctx, String commandName) {
        this(hal, ctx, commandName, AgentPartnerEnum.AGENT);
    }

    public HaStage(LorvevelHaMgr hal, Context ctx, String commandName, AgentPartnerEnum partner) {
        this(hal, ctx, commandName, partner, true);
    }

    /**
     * The request definition must contain a race_id slice and the response definition a race_type
     * slice with hex values, or the parsing below throws; Byte.parseByte also rejects a race_type
     * above 0x7F.
     */
    public HaStage(LorvevelHaMgr hal, final Context ctx, String commandName, AgentPartnerEnum partner, boolean isCheckStatusCode) {
        this(hal);
        this.stageName = "Stage_CommonXml_" + commandName;
        this.mCtx = ctx;
        mCommandFormat = CommandFactory.getDefaultCommandFactory(ctx).getCommand(commandName);
        mCommandResponse = CommandFactory.getDefaultCommandFactory(ctx).getResponse(commandName);
        mRole = partner;

        // An agent stage matches the command's own id and type. Otherwise the outer pair becomes
        // the relay command's 0x0D01/0x5D and the command's own pair is kept in
        // relayRaceId/relayRaceType for matching the wrapped response.
        if (mRole == AgentPartnerEnum.AGENT) {
            raceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            raceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
        } else {
            raceId = 0x0D01;
            raceType = 0x5D;
            relayRaceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            relayRaceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
            relayMode = true;
        }
        // When false, handleResponse ignores the device status byte and accepts any response whose
        // slices parse and match.
        mCheckStatusCode = isCheckStatusCode;
    }

    public static int getDelayPollTime() {
        return DELAY_POLL_TIME;
    }

    public static void setDelayPollTime(int time) {
        DELAY_POLL_TIME = time;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    public static void setPrePollSize(int prePollSize) {
        PRE_POLL_SIZE = prePollSize;
    }

    private Context mCtx;
    private AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;
    private boolean mIsWaitingResp = false;
    private boolean mCheckStatusCode = true;

    /**
     * Prefers the value captured from the last accepted response and falls back to the fixed value
     * in the response definition, so a slice that was checked rather than captured still yields
     * its expected value. Call only after an accepted response has set mResponse; throws when
     * neither source has the slice.
     */
    public byte[] getResponseArray(String slicename) throws Exception {
        String value = mResponse.get(slicename);
        if (value != null)
            return Converter.hexStrToBytes(value.replace("0x", ""));
        else {
            value = getResponseFormatStringValue(slicename);
            if (value != null)
                return Converter.hexStrToBytes(value.replace("0x", ""));
        }
        throw new Exception("response value not found : " + slicename);
    }

    /**
     * Returns a short because a byte such as "0xFF" parses to 255, which a signed byte cannot
     * hold; the lookup order matches getResponseArray.
     */
    public short getResponseUInt8(String slicename) throws Exception {
        String value = mResponse.get(slicename);
        if (value != null)
            return Short.parseShort(value.replace("0x", ""), 16);
        else {
            value = getResponseFormatStringValue(slicename);
            if (value != null)
                return Short.parseShort(value.replace("0x", ""), 16);
        }
        throw new Exception("response value not found : " + slicename);
    }

    public int getResponseUInt16(String slicename) throws Exception {
        String value = mResponse.get(slicename);
        if (value != null)
            return Integer.parseInt(value.replace("0x", ""), 16);
        else {
            value = getResponseFormatStringValue(slicename);
            if (value != null)
                return Integer.parseInt(value.replace("0x", ""), 16);
        }
        throw new Exception("response value not found : " + slicename);
    }

    /**
     * Parsed as long so "0xFFFFFFFF" gives 4294967295 instead of overflowing an int.
     */
    public long getResponseUInt32(String slicename) throws Exception {
        String value = mResponse.get(slicename);
        if (value != null)
            return Long.parseLong(value.replace("0x", ""), 16);
        else {
            value = getResponseFormatStringValue(slicename);
            if (value != null)
                return Long.parseLong(value.replace("0x", ""), 16);
        }
        throw new Exception("response value not found : " + slicename);
    }

    /**
     * Returns null when the definition lacks the slice, otherwise its fixed value, which is itself
     * null or empty for caller-supplied fields.
     */
    private String getRequestFormatStringValue(String slicename) {
        String requestParam = null;
        SliceProperty slice = mCommandFormat.getSlice(slicename);
        if (slice == null)
            return requestParam;

        return mCommandFormat.getSlice(slicename).value;
    }

    private String getResponseFormatStringValue(String slicename) {
        String responseValue = null;
        SliceProperty slice = mCommandResponse.getSlice(slicename);
        if (slice == null)
            return responseValue;

        return mCommandResponse.getSlice(slicename).value;
    }

    public void setRequestUInt8(String name, byte value) {
        requestParams.put(name, Converter.byte2HexStr(value));
    }

    public void setRequestUInt16(String name, short value) {
        requestParams.put(name, Converter.shortToHexStr(value));
    }

    /**
     * Reverses the four bytes from BitConverter.GetBytes before formatting, so the text lists them
     * in the opposite order to GetBytes.
     */
    public void setRequestUInt32(String name, int value) {
        byte[] data = BitConverter.GetBytes(value);
        byte[] temp = new byte[4];
        temp[0] = data[3];
        temp[1] = data[2];
        temp[2] = data[1];
        temp[3] = data[0];
        String strVal = BitConverter.ToString(temp);
        requestParams.put(name, strVal);
    }

    //set byte[] to requestParams with name
    public void setRequestArray(String name, byte[] data) {
        requestParams.put(name, Converter.byteArrayToHexString(data));
    }

    /**
     * Registers an expected value; genResponseWithFormat then compares the received field against
     * it instead of capturing it.
     */
    public void setResponseUInt16(String name, short value) {
        byte[] data = BitConverter.GetBytes(value);
        byte[] temp = new byte[2];
        temp[0] = data[1];
        temp[1] = data[0];
        String strVal = BitConverter.ToString(temp);
        responseParams.put(name, strVal);
    }

    //set int to responseParams with name
    public void setResponseUInt32(String name, int value) {
        byte[] data = BitConverter.GetBytes(value);
        byte[] temp = new byte[4];
        temp[0] = data[3];
        temp[1] = data[2];
        temp[2] = data[1];
        temp[3] = data[0];
        String strVal = BitConverter.ToString(temp);
        responseParams.put(name, strVal);
    }

    /**
     * Builds only the payload: header slices are skipped and the type and id go to the RacePacket
     * constructor. Other slices are written in definition order, from the definition's fixed value
     * when present and otherwise from mCommandParams, which must then hold that name.
     */
    private RacePacket genRacePacketWithFormat(Map<String, String> mCommandParams) {
        // These locals shadow the fields and come from the request definition, while the agent
        // constructor took the field raceType from the response definition.
        int raceId = Integer.parseInt(mCommandFormat.getSlice("race_id").value.replace("0x", ""), 16);
        byte raceType = Byte.parseByte(mCommandFormat.getSlice("race_type").value.replace("0x", ""), 16);
        ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
        byte[] overwriteValue;
        for (SliceProperty slice : mCommandFormat.format_list) {
            if (slice.name.equalsIgnoreCase("packet_type") || slice.name.equalsIgnoreCase("race_type") || slice.name.equalsIgnoreCase("packet_len") || slice.name.equalsIgnoreCase("race_id")) {
                continue;
            }
            // A missing or empty definition value marks a caller-supplied field.
            boolean needOverwrite = (slice.value == null || slice.value.length() == 0) ? true : false;

            switch (slice.type) {
                case "uint8": {
                    if (needOverwrite)
                        rawDataStream.write((byte) (Integer.parseInt(mCommandParams.get(slice.name).replace("0x", ""), 16) & 0xFF));
                    else
                        rawDataStream.write((byte) (Integer.parseInt(slice.value.replace("0x", ""), 16) & 0xFF));
                    break;
                }
                case "uint16": {
                    // Both bytes are written in the order Converter.shortToBytes returns them.
                    if (needOverwrite)
                        overwriteValue = Converter.shortToBytes((short) (Integer.parseInt(mCommandParams.get(slice.name).replace("0x", ""), 16) & 0xFFFF));
                    else
                        overwriteValue = Converter.shortToBytes((short) (Integer.parseInt(slice.value.replace("0x", ""), 16) & 0xFFFF));
                    rawDataStream.write(overwriteValue[0]);
                    rawDataStream.write(overwriteValue[1]);
                    break;
                }
                // Parsed as long and then narrowed, so values from 0x80000000 up still fit:
                // "0xFFFFFFFF" becomes int -1 before conversion to bytes.
                case "uint32": {
                    if (needOverwrite)
                        overwriteValue = Converter.intToBytes((int) (Long.parseLong(mCommandParams.get(slice.name).replace("0x", ""), 16)));
                    else
                        overwriteValue = Converter.intToBytes((int) (Long.parseLong(slice.value.replace("0x", ""), 16)));
                    rawDataStream.write(overwriteValue[0]);
                    rawDataStream.write(overwriteValue[1]);
                    rawDataStream.write(overwriteValue[2]);
                    rawDataStream.write(overwriteValue[3]);
                    break;
                }
                // Arrays always come from mCommandParams, even when the definition gives a value.
                // Slice types other than these four add nothing to the payload.
                case "uint8_array": {
                    overwriteValue = Converter.hexStringToByteArray(mCommandParams.get(slice.name).replace("0x", ""));
                    for (int i = 0, amount = overwriteValue.length; i < amount; ++i)
                        rawDataStream.write(overwriteValue[i]);
                    break;
                }
            }
        }

        byte[] rawData = rawDataStream.toByteArray();

        return new RacePacket(raceType, raceId, rawData);
    }

    /**
     * Walks the response definition with a byte cursor over the whole received packet, so the
     * definition must list every field, header included, in wire order. A slice with an expected
     * value is compared and one without is captured. Returns null on the first mismatch or on any
     * parse or index error, such as a packet shorter than the definition.
     */
    private Map<String, String> genResponseWithFormat(byte[] raceRespPacket) {
        byte[] value;
        boolean isExpectedVal;
        boolean isMisMatch = false;
        int respOffset = 0;
        Map<String, String> result = new HashMap<>();
        for (SliceProperty slice : mCommandResponse.format_list) {
            // The two length bytes are skipped without being checked or recorded.
            if (slice.name.equalsIgnoreCase("packet_len")) {
                respOffset+=2;
                continue;
            }

            String expectedVal = slice.value;
            if (responseParams.containsKey(slice.name)) {
                expectedVal = (String) responseParams.get(slice.name);
            }

            if (expectedVal == null) {
                expectedVal = "";
            }

            // For example "0x5D" is cut to "5D" and compared as 93.
            isExpectedVal = (!expectedVal.isEmpty()) ? true : false;
            if (isExpectedVal && expectedVal.toLowerCase().startsWith("0x")) {
                expectedVal = expectedVal.substring(2);
            }

            try {
                switch (slice.type) {
                    case "uint8": {
                        if (isExpectedVal)
                            isMisMatch = ((raceRespPacket[respOffset] & 0xFF) != Integer.parseInt(expectedVal, 16));
                        else
                            result.put(slice.name, "0x" + Converter.byte2HexStr(raceRespPacket[(respOffset)]));
                        respOffset++;
                        break;
                    }
                    case "uint16": {
                        // The later byte is passed first to bytesToU16, and the captured text
                        // lists the later byte first too, so bytes 01 0D are captured with 0D
                        // ahead of 01.
                        if (isExpectedVal)
                            isMisMatch = (Converter.bytesToU16(raceRespPacket[(respOffset + 1)], raceRespPacket[(respOffset)]) != Integer.parseInt(expectedVal, 16));
                        else
                            result.put(slice.name, "0x" + Converter.byte2HexStr(new byte[]{raceRespPacket[(respOffset + 1)], raceRespPacket[(respOffset)]}));
                        respOffset+=2;
                        break;
                    }
                    case "uint32": {
                        // The comparison passes the four bytes in wire order, while the captured
                        // text lists them last byte first.
                        if (isExpectedVal)
                            isMisMatch = (Converter.bytesToInt32(new byte[]{raceRespPacket[(respOffset)], raceRespPacket[(respOffset + 1)], raceRespPacket[(respOffset + 2)], raceRespPacket[(respOffset + 3)]}) != (int) Long.parseLong(expectedVal, 16));
                        else
                            result.put(slice.name, "0x" + Converter.byte2HexStr(new byte[]{raceRespPacket[(respOffset + 3)], raceRespPacket[(respOffset + 2)], raceRespPacket[(respOffset + 1)], raceRespPacket[(respOffset)]}));
                        respOffset+=4;
                        break;
                    }
                    case "uint8_array": {
                        int arrayLen;
                        // "*" takes every remaining byte, leaving the cursor at the end, so any
                        // slice after it indexes past the packet and yields null. Otherwise
                        // array_length is hex: "0x10" means 16 bytes.
                        if (slice.array_length.equalsIgnoreCase("*"))
                            arrayLen = raceRespPacket.length - respOffset;
                        else
                            arrayLen = Integer.parseInt(slice.array_length.replace("0x", ""), 16);
                        value = new byte[arrayLen];
                        System.arraycopy(raceRespPacket, respOffset, value, 0, value.length);
                        // arrays are stored as-is; expected values are not compared
                        result.put(slice.name, "0x" + Converter.byte2HexStr(value));
                        respOffset+=arrayLen;
                        break;
                    }
                }
            } catch (Exception e) {
                gLogger.d(stageName, "Warning = Response is mismatched. packet: " + Converter.byte2HexStr(raceRespPacket));
                gLogger.d(stageName, "slice.name: " + slice.name + ", slice.type: " + slice.type + ", slice.value: " + slice.value + ", slice.array_length: " + slice.array_length);
                gLogger.e(e);
                return null;
            }


            // Only compared slices set this, and a true value returns at once, so it never carries
            // into the next slice.
            if (isMisMatch) {
                gLogger.d(stageName, "isMisMatch = true");
                return null;
            }
        }

        return result;
    }

    // When cmd enqueue, convert full packet by commandFormat
    // Set value to full packet by commandParams
    public void enqueueRacePacket() {
        // Re-enqueueing, as doRetry does, replaces the packet whose status isCompleted and
        // handleResponse read.
        RacePacket racePkt = produceRacePackets();
        cmdPacketQueue.offer(racePkt);

        sentPackets.put(stageName, racePkt);
    }

    /**
     * For a partner role the built command's raw bytes become race_cmd_payload of a RELAY_RACE
     * agent stage, whose packet is returned instead; that stage is an agent, so the recursion
     * wraps only once.
     */
    private RacePacket produceRacePackets() {
        RacePacket racePkt = genRacePacketWithFormat(requestParams);
        if (mRole != AgentPartnerEnum.AGENT) {
            HaStage relayReq = new HaStage(haMgr, mCtx, "RELAY_RACE", AgentPartnerEnum.AGENT);
            int dstVal;
            // relay_id comes from the peer destination's Id and Type, or the fixed pair 0xFF and 6
            // when there is none.
            if (haMgr.getAwsPeerDst() != null)
                dstVal = Converter.bytesToU16(haMgr.getAwsPeerDst().Id, haMgr.getAwsPeerDst().Type);
            else {
                Dst peer = new Dst();
                peer.Type = 6;
                peer.Id = (byte) 0xFF;
                dstVal = Converter.bytesToU16((byte) 0xFF, (byte) 6);
            }
            relayReq.setRequestUInt16("relay_id", (short) dstVal);
            relayReq.setRequestArray("race_cmd_payload", racePkt.getRaw());
            racePkt = relayReq.produceRacePackets();
        }

        return racePkt;
    }

    /**
     * handleResponse runs this callback only for an accepted response, always with status 0x00.
     */
    public void onSendCompletion(XmlCmdCompletion cmplt) {
        mCompletion = cmplt;
    }

    private XmlCmdCompletion mCompletion;

    public interface XmlCmdCompletion {
        public void complete(byte status, HaStage event);
    }

    /**
     * Expects a packet recorded under stageName. A response is accepted only when the status is
     * zero and genResponseWithFormat returned a map; the map then becomes mResponse, the packet is
     * marked Success and the completion runs. Otherwise the packet is marked Error and status
     * becomes 0xFF.
     */
    public void handleResponse(int raceId, byte[] raceRespPacket, byte status, int raceType) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(raceRespPacket));

        RacePacket racePkt = (RacePacket) sentPackets.get(stageName);
        Map<String, String> result = genResponseWithFormat(raceRespPacket);

        if (!mCheckStatusCode)
            status = 0;

        if (status == 0x00 && result != null) {
            mResponse = result;
            racePkt.setPacketStatusEnum(PacketStatusEnum.Success);
            respStatusSuccess = true;

            this.status = (byte) 0x00;

            if (mCompletion != null)
                mCompletion.complete((byte) 0x00, this);

        } else {
            racePkt.setPacketStatusEnum(PacketStatusEnum.Error);
            this.status = (byte) 0xFF;
        }
    }

    private void poolCmdToSend() {
        gLogger.d(stageName, "pollCmdQueue: sendToScheduler");
        haMgr.getHost().sendToScheduler(this);
    }

    /**
     * In relay mode only the wrapped packet's type and id are compared, after packets shorter than
     * 9 bytes are rejected. Any exception while extracting counts as not expected.
     */
    @Override
    public final boolean isExpectedResp(int respEventId, int packetType, byte[] raceRespPacket) {
        try {
            if (relayMode) {
                // Check if packet length is valid
                if (raceRespPacket.length < 9)
                    return false;

                byte[] response = RelayRespExtracter.extractRelayRespPacket(raceRespPacket);
                byte actualType = RelayRespExtracter.extractRaceType(response);
                int actualID = RelayRespExtracter.extractRaceId(response);

                return (actualType == relayRaceType && actualID == relayRaceId);
            } else
                return (packetType == raceType && respEventId == raceId);
        } catch (Exception e) {
            gLogger.e(e);
            return false;
        }
    }

    /**
     * Repeats the outer id and type check, then in relay mode swaps in the extracted inner packet
     * and its status, so handleResponse parses the command's own response.
     */
    @Override
    public final void handleResp(int respEventId, byte[] raceRespPacket, int packetType) {
        gLogger.d(stageName, "Rx packet: " + Converter.byte2HexStr(raceRespPacket));

        if (respEventId != raceId || packetType != raceType)
            return;

        respStatusSuccess = false;
        if (relayMode) {
            byte[] response = RelayRespExtracter.extractRelayRespPacket(raceRespPacket);

            packetType = RelayRespExtracter.extractRaceType(response);
            respEventId = RelayRespExtracter.extractRaceId(response);
            if (packetType != relayRaceType || respEventId != relayRaceId)
                return;

            raceRespPacket = response;
            status = RelayRespExtracter.extractStatus(respEventId, response);
        } else if (respEventId != 2304 && respEventId != 2305) {
            // All other race ids carry the status at index 6.
            status = raceRespPacket[6];
        } else {
            // these race ids carry the status byte at a later offset
            status = raceRespPacket[8];
        }

        // status is the field, which handleResponse overwrites with 0x00 or 0xFF, so the check
        // below reflects the slice checks and mCheckStatusCode, not just the raw byte.
        handleResponse(respEventId, raceRespPacket, status, packetType);

        if (status == 0x00) {
            respStatusSuccess = true;
            mCompletedTaskCount++;
        } else {
            respStatusSuccess = false;
        }

        gLogger.d(stageName, "mStatusCode =" + status);
        gLogger.d(stageName, "mIsRespSuccess =" + respStatusSuccess);
    }


    @Override
    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    /**
     * retryCount rises before the comparison: with retryLimit 2 the first two calls retry and the
     * third returns false. A fresh packet is queued only if none is pending, and the poll is
     * posted to haMgr's handler, so this returns before anything is sent.
     */
    @Override
    public final boolean doRetry() {
        retryCount++;
        if (retryCount <= retryLimit) {

            if (isCmdQueueEmpty())
                enqueueRacePacket();

            gLogger.d(stageName, "start to retry");
            haMgr.mHandler.post(new Runnable() {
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
    public final boolean isCompleted() {
        // A stage with no recorded packet, for example before start(), counts as completed.
        Collection<RacePacket> racePackets = sentPackets.values();
        for (RacePacket racePacket : racePackets) {
            if (racePacket.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public final boolean isStopWhenFail() {
        return stopWhenFail;
    }

    @Override
    public final int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public final boolean isErrorOccurred() {
        return errorOccurred;
    }

    @Override
    public final boolean isRetryUpToLimit() {
        // Though named as a query, this empties the queue and re-queues each NotSend packet with
        // its retry counter raised; it returns true at the first packet that reached its retry
        // limit.
        cmdPacketQueue.clear();

        Collection<RacePacket> racePackets = sentPackets.values();
        for (RacePacket racePacket : racePackets) {
            if (racePacket.isRetryUpperLimit()) {
                gLogger.d(stageName, "retry reach upper limit: " + racePacket.toHexString());
                return true;
            }

            if (racePacket.getPacketStatusEnum() == PacketStatusEnum.NotSend) {
                racePacket.increaseRetryCounter();
                cmdPacketQueue.offer(racePacket);
            }
        }
        return false;
    }

    @Override
    public final byte getStatus() {
        return status;
    }

    @Override
    public final String getErrorReason() {
        return errorReason;
    }

    @Override
    public final String getSimpleName() {
        return stageName;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return respStatusSuccess;
    }

    @Override
    public final int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public final boolean isCustomizedStage() {
        return customizedStage;
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return priority;
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return this.cmdPacketQueue.isEmpty();
    }

    @Override
    public final void prePoolCmdQueue() {
        // With two or more packets it requests PRE_POLL_SIZE pulls however many are queued;
        // getData returns null once the queue is drained.
        if (this.cmdPacketQueue.size() == 0)
            return;

        if (this.cmdPacketQueue.size() >= 2) {
            gLogger.d(stageName, " PrePollSize = " + PRE_POLL_SIZE);
            for (int i = 0; i < PRE_POLL_SIZE; ++i) poolCmdToSend();
        } else {
            poolCmdToSend();
        }
    }

    @Override
    public final void pollCmdQueue() {
        gLogger.d(stageName, " pollCmdQueue mCmdPacketQueue.size() = " + this.cmdPacketQueue.size());
        if (this.cmdPacketQueue.size() == 0)
            return;

        // Sleeps whichever thread calls this; from doRetry that is the thread of haMgr's handler.
        if (DELAY_POLL_TIME > 0)
            SystemClock.sleep(DELAY_POLL_TIME);
        poolCmdToSend();
    }

    @Override
    public final byte[] getData() {
        gLogger.d(stageName, "getData()");
        // Removes one packet per call; for packets that expect a reply, mIsWaitingResp is set and
        // the response timer starts before the bytes are returned.
        RacePacket racePacket = (RacePacket) cmdPacketQueue.poll();

        if (racePacket != null) {
            if (racePacket.isNeedResp()) {
                mIsWaitingResp = true;
                haMgr.startRspTimer();
            }

            return racePacket.getRaw();
        } else {
            gLogger.d(stageName, "getData(): cmd is null");
            return null;
        }
    }

    @Override
    public final byte getRespType() {
        return raceType;
    }

    @Override
    public final String getLockerKey() {
        // Every stage instance returns the same constant key.
        return LorvevelHalKey;
    }

    private static final String LorvevelHalKey = "LorvevelHA";

    /**
     * Pending packets are dropped and the stop is permanent for this instance, since start() then
     * returns at once.
     */
    @Override
    public final void stop() {
        if (cmdPacketQueue != null) {
            cmdPacketQueue.clear();
        }

        this.mIsStopped = true;
    }

    @Override
    public final void start() {
        if (mIsStopped) {
            gLogger.d(stageName, "mIsStopped = true");
            return;
        }

        // The total task count is read after enqueueing, so it covers this packet plus any still
        // queued.
        enqueueRacePacket();

        mInitQueueSize = cmdPacketQueue.size();

        gLogger.d(stageName, "mInitQueueSize: " + mInitQueueSize);

        prePoolCmdQueue();
    }
}
