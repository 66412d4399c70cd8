/*
 * Runs one command request and its reply over the host's transmit scheduler. The XML constructors
 * load a named command's request and response layouts from the command factory. Request
 * parameters, held as hex text, are serialized in layout order into a packet, which is wrapped in
 * a relay command when the role is not the agent. start builds and queues the packet and hands the
 * stage to the scheduler, which takes bytes through getData. handleResp filters replies by race id
 * and type, reads the status byte and lets parsePayloadAndCheckCompeted decode the payload and
 * mark the packet kept in mPacketMap as Success or Error; isCompleted and isRetryUpToLimit read
 * that same map.
 */
package com.lorvevel.libanc.stage;

import android.content.Context;
import android.os.SystemClock;

import com.lorvevel.libanc.LorvevelAncListenerMgr;
import com.lorvevel.libanc.LorvevelAncMgr;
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
import com.lorvevel.libutils.BitConverter;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AncStage implements ILorvevelAncStage, TxScheduler.ITxScheduledData {
    public static boolean sEnabled;
    /**
     * Overwritten in every constructor, and also used as the mPacketMap key, so a stage tracks a
     * single packet under its own name.
     */
    public String stageName = "AirohaAncStage1568";
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private boolean mIsStopped = false;
    private XmlCmdCompletion mCompletion;

    public boolean mErrorOccurred = false;
    public boolean mStopWhenFail = false;
    private Map<String, String> mResponse;
    public int mRetryLimit = 0;
    public int mRetryCount = 0;
    /**
     * Cleared at the start of each matching reply in handleResp and set again after parsing;
     * isRespStatusSuccess reports it.
     */
    public volatile boolean mRespSuccess;
    /**
     * Stays -1 until a reply is handled; parsePayloadAndCheckCompeted leaves it 0 on a decoded,
     * accepted reply and -1 otherwise.
     */
    public byte mStatus = -1;
    public LorvevelAncListenerMgr gLorvevelAncListenerMgr;
    /**
     * Untyped queue of RacePacket objects: getData polls from it, and genRacePackets and
     * isRetryUpToLimit fill it.
     */
    public Queue mCmdQueue;
    public Map<String, RacePacket> mPacketMap;
    /**
     * For agent stages this is the command's own race id; for relay stages it is the outer relay
     * id 0x0D01, and the inner id moves to mRelayRaceId.
     */
    public int mRaceId = 0;
    public byte mRespType = RacePacket.TYPE_RESPONSE;
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;
    public LorvevelAncMgr mAncMgr;
    public String mErrorReason = "Unknown";
    public TxSchedulePriority mPriority = TxSchedulePriority.High;
    private boolean mIsWaitingResp = false;

    public boolean mCustomizedStage = false;
    /**
     * Static, so a value set here delays polling for every stage; zero means no sleep.
     */
    private static int DELAY_POLL_TIME = 0;
    /**
     * Static count of send requests that prePoolCmdQueue issues when two or more packets are
     * queued.
     */
    private static int PRE_POLL_SIZE = 4;

    private SlicePackFormat mCommandFormat;
    private SlicePackFormat mCommandResponse;
    private AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;
    /**
     * Slice name to hex text, read by genRacePacketWithFormat for slices with no fixed value in
     * the request layout.
     */
    public Map mRequestParams = new HashMap();
    /**
     * Expected reply values: a non-empty entry replaces the layout value, so genResponseWithFormat
     * compares that slice instead of storing it.
     */
    public Map mResponseParams = new HashMap();
    /**
     * When false, a reply's status byte is treated as 0 and only the payload decode decides
     * success.
     */
    private boolean mCheckStatusCode = true;
    public boolean mIsRelay = false;
    public int mRelayRaceId = 0x0D01;
    public byte mRelayRaceType = 0x5D;

    private Context mCtx;

    /**
     * Base setup for subclasses that build their own packets; they set mRaceId and mRespType after
     * this call, as AncStageAncOff does.
     */
    public AncStage(LorvevelAncMgr mgr) {
        gLorvevelAncListenerMgr = mgr.gLorvevelAncListenerMgr;
        mAncMgr = mgr;
        mCmdQueue = new ConcurrentLinkedQueue();
        mPacketMap = new LinkedHashMap<String, RacePacket>();
        mRespType = RacePacket.TYPE_RESPONSE;
        stageName = this.getClass().getSimpleName();
    }

    public AncStage(LorvevelAncMgr mgr, Context ctx, String commandName) {
        this(mgr, ctx, commandName, AgentPartnerEnum.AGENT);
    }

    public AncStage(LorvevelAncMgr mgr, Context ctx, String commandName, AgentPartnerEnum role) {
        this(mgr, ctx, commandName, role, true);
    }

    /**
     * Race id and type come from the layouts' hex strings with "0x" stripped, e.g. "0x0E06" parses
     * to 3590. For a non-agent role, the outer filter becomes the relay command 0x0D01/0x5D, and
     * the command's own id and type become the inner values that handleResp checks after
     * unwrapping.
     */
    public AncStage(LorvevelAncMgr mgr, Context ctx, String commandName, AgentPartnerEnum role, boolean checkRespStatus) {
        this(mgr);
        stageName = "Stage_CommonXml_" + commandName;
        mCtx = ctx;
        mCommandFormat = CommandFactory.getDefaultCommandFactory(mCtx).getCommand(commandName);
        mCommandResponse = CommandFactory.getDefaultCommandFactory(mCtx).getResponse(commandName);

        this.mRole = role;
        if (role == AgentPartnerEnum.AGENT) {
            mRaceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            mRespType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
        } else {
            mRaceId = 0x0D01;
            mRespType = 0x5D;
            this.mRelayRaceId = Integer.parseInt(getRequestFormatStringValue("race_id").replace("0x", ""), 16);
            mRelayRaceType = Byte.parseByte(getResponseFormatStringValue("race_type").replace("0x", ""), 16);
            this.mIsRelay = true;
        }
        this.mCheckStatusCode = checkRespStatus;
    }

    /**
     * Returns null when the request layout has no slice of that name.
     */
    private String getRequestFormatStringValue(String sliceName) {
        if (mCommandFormat.getSlice(sliceName) == null)
            return null;
        return mCommandFormat.getSlice(sliceName).value;
    }

    private String getResponseFormatStringValue(String sliceName) {
        if (mCommandResponse.getSlice(sliceName) == null)
            return null;
        else
            return mCommandResponse.getSlice(sliceName).value;
    }

    /**
     * Each call hands this stage to the host's scheduler once, so repeated calls queue repeated
     * send requests.
     */
    private void poolCmdToSend() {
        gLogger.d(stageName, "pollCmdQueue: sendToScheduler");
        mAncMgr.getHost().sendToScheduler(this);
    }

    public static void setPrePollSize(int size) {
        PRE_POLL_SIZE = size;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    /**
     * Sets a static value that pollCmdQueue uses as a sleep in milliseconds.
     */
    public static void setDelayPollTime(int milliseconds) {
        DELAY_POLL_TIME = milliseconds;
    }

    public static int getDelayPollTime() {
        return DELAY_POLL_TIME;
    }

    /**
     * Values are stored as hex text and parsed back to numbers when the packet is built.
     */
    public void setRequestUInt8(String name, byte value) {
        mRequestParams.put(name, Converter.byte2HexStr(value));
    }

    public void setRequestUInt16(String name, short value) {
        mRequestParams.put(name, Converter.shortToHexStr(value));
    }

    /**
     * The four bytes from GetBytes are written in reverse order before formatting, so the text
     * order is the opposite of GetBytes' byte order.
     */
    public void setRequestUInt32(String name, int value) {
        byte[] bytes = BitConverter.GetBytes(value);
        byte[] reversed = new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};
        mRequestParams.put(name, BitConverter.ToString(reversed));
    }

    public void setRequestArray(String name, byte[] value) {
        mRequestParams.put(name, Converter.byteArrayToHexString(value));
    }

    /**
     * Stored as an expected value for a two-byte reply slice, with the bytes from GetBytes
     * reversed as in setRequestUInt32.
     */
    public void setResponseUInt16(String name, short value) {
        byte[] bytes = BitConverter.GetBytes(value);
        byte[] reversed = new byte[]{bytes[1], bytes[0]};
        mResponseParams.put(name, BitConverter.ToString(reversed));
    }

    public void setResponseUInt32(String name, int value) {
        byte[] bytes = BitConverter.GetBytes(value);
        byte[] reversed = new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};
        mResponseParams.put(name, BitConverter.ToString(reversed));
    }

    /**
     * Looks up the decoded reply first, then falls back to the layout's fixed value, so a slice
     * that was compared rather than stored still returns its value. mResponse is assigned only
     * after an accepted reply, so call this only after completion. Example: "0x01F4" gives 500.
     */
    public int getResponseUInt16(String name) throws Exception {
        if (mResponse.get(name) != null)
            return Integer.parseInt(mResponse.get(name).replace("0x", ""), 16);
        else {
            String value = getResponseFormatStringValue(name);
            if (value == null)
                throw new Exception("response value not found : " + name);
            else
                return Integer.parseInt(value.replace("0x", ""), 16);
        }
    }

    /**
     * Parsed as long so a full 32-bit value such as 0xFFFFFFFF stays positive (4294967295).
     */
    public long getResponseUInt32(String name) throws Exception {
        if (mResponse.get(name) != null)
            return Long.parseLong(mResponse.get(name).replace("0x", ""), 16);
        else {
            String value = getResponseFormatStringValue(name);
            if (value == null)
                throw new Exception("response value not found : " + name);
            else
                return Long.parseLong(value.replace("0x", ""), 16);
        }
    }

    /**
     * Returned as short so a byte such as 0xFF reads as 255, not -1.
     */
    public short getResponseUInt8(String name) throws Exception {
        if (mResponse.get(name) != null)
            return Short.parseShort(mResponse.get(name).replace("0x", ""), 16);
        else {
            String value = getResponseFormatStringValue(name);
            if (value == null)
                throw new Exception("response value not found : " + name);
            else
                return Short.parseShort(value.replace("0x", ""), 16);
        }
    }

    /**
     * Same lookup order as the numeric getters, returning the hex text as bytes.
     */
    public byte[] getResponseArray(String name) throws Exception {
        if (mResponse.get(name) != null)
            return Converter.hexStrToBytes(mResponse.get(name).replace("0x", ""));
        else {
            String value = getResponseFormatStringValue(name);
            if (value == null)
                throw new Exception("response value not found : " + name);
            else
                return Converter.hexStrToBytes(value.replace("0x", ""));
        }
    }

    /**
     * The callback runs only from parsePayloadAndCheckCompeted on an accepted reply, with status
     * 0; a failed reply does not call it.
     */
    public void onSendCompletion(XmlCmdCompletion completion) {
        this.mCompletion = completion;
    }

    public interface XmlCmdCompletion {
        void complete(byte statusCode, AncStage stage);
    }

    /**
     * For a non-agent role the built request becomes the payload of a nested agent RELAY_RACE
     * stage. Because the nested stage is an agent, this recursion wraps the request only once.
     */
    private RacePacket produceRacePackets() {
        RacePacket packet = genRacePacketWithFormat(mRequestParams);
        if (mRole != AgentPartnerEnum.AGENT) {
            //package into relay cmd
            AncStage relayStage = new AncStage(mAncMgr, mCtx, "RELAY_RACE", AgentPartnerEnum.AGENT);

            //relay stage set relay id, falling back to the router destination
            int idRelay;
            // The relay id packs the peer destination's Id and Type into one 16-bit value.
            if (mAncMgr.getAwsPeerDst() != null) {
                idRelay = Converter.bytesToU16(mAncMgr.getAwsPeerDst().Id, mAncMgr.getAwsPeerDst().Type);
            } else {
                Dst dst = new Dst();
                dst.Type = 6;
                dst.Id = -1;
                // With no peer destination, the relay id uses Id 0xFF and Type 6, the same values
                // wrapInRelay uses for its router destination.
                idRelay = Converter.bytesToU16((byte) -1, (byte) 6);
            }
            relayStage.setRequestUInt16("relay_id", (short) idRelay);
            //relay stage payload is next layer command
            relayStage.setRequestArray("race_cmd_payload", packet.getRaw());

            packet = relayStage.produceRacePackets();
        }
        return packet;
    }

    /**
     * Wraps a packet in a relay pass addressed to the peer destination if there is one, and
     * otherwise to a router destination with Type 6 and Id -1.
     */
    public final RacePacket wrapInRelay(RacePacket packet) {
        Dst dst = mAncMgr.getAwsPeerDst();
        if (dst != null)
            return new RaceCmdRelayPass(dst, packet);
        Dst routerDst = new Dst();
        routerDst.Type = 6;
        routerDst.Id = -1;
        return new RaceCmdRelayPass(routerDst, packet);
    }

    /**
     * Each call adds one more packet to the queue but replaces the map entry under stageName, so
     * the map holds only the latest packet.
     */
    public void genRacePackets() {
        RacePacket packet = produceRacePackets();
        mCmdQueue.offer(packet);
        mPacketMap.put(this.stageName, packet);
    }

    /**
     * The header slices are skipped because RacePacket takes the type and id directly and the
     * length belongs to the header. A slice with no fixed value must have an entry in values.
     */
    private RacePacket genRacePacketWithFormat(Map<String, String> values) {
        int raceId = Integer.parseInt(mCommandFormat.getSlice("race_id").value.replace("0x", ""), 16);
        byte raceType = Byte.parseByte(mCommandFormat.getSlice("race_type").value.replace("0x", ""), 16);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (SliceProperty slice : mCommandFormat.format_list) {
            if (slice.name.equalsIgnoreCase("packet_type")) {
                continue;
            }

            if (slice.name.equalsIgnoreCase("race_type")) {
                continue;
            }

            if (slice.name.equalsIgnoreCase("packet_len")) {
                //packet_len is in header, skip it
                continue;
            }

            if (slice.name.equalsIgnoreCase("race_id")) {
                continue;
            }

            // A slice counts as fixed only when the layout gives it a non-empty value; otherwise
            // its value comes from the caller.
            boolean isFixed;
            if (slice.value == null || slice.value.length() == 0)
                isFixed = false;
            else
                isFixed = true;
            switch (slice.type) {
                case "uint32":
                    // Parsed as long and then narrowed, so layout or parameter text up to
                    // 0xFFFFFFFF fits in four bytes.
                    int value32 = (int) (isFixed ? Long.parseLong(slice.value.replace("0x", ""), 16) : Long.parseLong(values.get(slice.name).replace("0x", ""), 16));
                    byte[] data = Converter.intToBytes(value32);
                    bos.write(data[0]);
                    bos.write(data[1]);
                    bos.write(data[2]);
                    bos.write(data[3]);
                    break;
                case "uint16":
                    int value16 = isFixed ? Integer.parseInt(slice.value.replace("0x", ""), 16) : Integer.parseInt(values.get(slice.name).replace("0x", ""), 16);
                    // Masked to 16 bits, so only the low two bytes of a larger value are written.
                    byte[] data2 = Converter.shortToBytes((short) (value16 & 0xFFFF));
                    bos.write(data2[0]);
                    bos.write(data2[1]);
                    break;
                case "uint8":
                    if (isFixed) {
                        byte value8 = (byte) (Integer.parseInt(slice.value.replace("0x", ""), 16) & 0xFF);
                        bos.write(value8);
                    } else {
                        byte value8 = (byte) (Integer.parseInt(values.get(slice.name).replace("0x", ""), 16) & 0xFF);
                        bos.write(value8);
                    }
                    break;
                // Arrays always come from values, never from the layout value; as the last case it
                // needs no break.
                case "uint8_array":
                    byte[] data3 = Converter.hexStringToByteArray(values.get(slice.name).replace("0x", ""));
                    for (byte b : data3) {
                        bos.write(b);
                    }
            }
        }
        byte[] payload = bos.toByteArray();
        return new RacePacket(raceType, raceId, payload);
    }

    /**
     * Walks the response layout with a byte cursor over the whole reply from handleResp. A
     * packet_len slice advances the cursor two bytes without reading; every other slice is read at
     * the cursor. Fixed slices are compared and not stored, other slices are stored as "0x" hex
     * text, and null signals a mismatch or a read past the end.
     */
    private Map<String, String> genResponseWithFormat(byte[] payload) {
        int payloadRead = 0;
        Map<String, String> result = new HashMap<>();

        boolean isMisMatch = false;
        for (SliceProperty slice : mCommandResponse.format_list) {
            if (slice.name.equalsIgnoreCase("packet_len")) {
                //packet_len is in header, skip it
                payloadRead += 2;
                continue;
            }
            String _hexString = slice.value;
            // An expected value from mResponseParams takes precedence over the layout value.
            if (mResponseParams.containsKey(slice.name)) {
                _hexString = (String) mResponseParams.get(slice.name);
            }

            if (_hexString == null)
                _hexString = "";

            boolean isFixed;
            if (_hexString.isEmpty()) {
                isFixed = false;
            } else {
                isFixed = true;
                // The prefix is removed so that parseInt sees bare hex digits.
                _hexString = _hexString.toLowerCase().startsWith("0x") ? _hexString.substring("0x".length()) : _hexString;
            }
            try {
                switch (slice.type) {
                    case "uint32":
                        if (isFixed) {
                            isMisMatch = (Converter.bytesToInt32(new byte[]{payload[payloadRead], payload[payloadRead + 1], payload[payloadRead + 2], payload[payloadRead + 3]}) == (int) Long.parseLong(_hexString, 16)) ? false : true;
                        } else {
                            // The bytes are read in reverse, so the text puts the last wire byte
                            // first; wire bytes 01 02 03 04 become 0x04030201.
                            result.put(slice.name, "0x" + Converter.byte2HexStr(new byte[]{payload[payloadRead + 3], payload[payloadRead + 2], payload[payloadRead + 1], payload[payloadRead]}));
                        }
                        payloadRead += 4;
                        break;
                    case "uint16":
                        if (isFixed) {
                            isMisMatch = (Converter.bytesToU16(payload[payloadRead + 1], payload[payloadRead]) == Integer.parseInt(_hexString, 16)) ? false : true;
                        } else {
                            // Two bytes are reversed as for uint32, so wire bytes 34 12 are stored
                            // as 0x1234.
                            result.put(slice.name, "0x" + Converter.byte2HexStr(new byte[]{payload[payloadRead + 1], payload[payloadRead]}));
                        }
                        payloadRead += 2;
                        break;
                    case "uint8":
                        if (isFixed) {
                            isMisMatch = ((payload[payloadRead] & 0xFF) == Integer.parseInt(_hexString, 16)) ? false : true;
                        } else {
                            result.put(slice.name, "0x" + Converter.byte2HexStr(payload[payloadRead]));
                        }
                        payloadRead++;
                        break;
                    case "uint8_array":
                        int length;
                        // "*" takes the rest of the payload; otherwise the length is hex, so
                        // "0x10" reads 16 bytes.
                        if (slice.array_length.equalsIgnoreCase("*"))
                            length = payload.length - payloadRead;
                        else
                            length = Integer.parseInt(slice.array_length.replace("0x", ""), 16);
                        byte[] bytes = new byte[length];
                        System.arraycopy(payload, payloadRead, bytes, 0, length);
                        result.put(slice.name, "0x" + Converter.byte2HexStr(bytes));
                        payloadRead += length;
                }
            } catch (Exception e) {
                gLogger.d(stageName, "Warning = Response is mismatched. packet: " + Converter.byte2HexStr(payload));
                gLogger.d(stageName, "slice.name: " + slice.name + ", slice.type: " + slice.type + ", " +
                        "slice.value: " + slice.value + ", slice.array_length: " + slice.array_length);
                gLogger.e(e);
                return null;
            }

            // Checked after every slice, so the first fixed slice that differs stops decoding.
            if (isMisMatch) {
                gLogger.d(stageName, "isMisMatch = true");
                return null;
            }
        }

        return result;
    }

    @Override
    public final int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public final int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    /**
     * A stopped stage sends nothing. mInitQueueSize is recorded here and reported as the total
     * task count.
     */
    @Override
    public final void start() {
        if (mIsStopped) {
            gLogger.d(stageName, "mIsStopped = true");
            return;
        }

        genRacePackets();
        mInitQueueSize = mCmdQueue.size();
        gLogger.d(stageName, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public final byte getStatus() {
        return mStatus;
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return mPriority;
    }

    /**
     * A single queued packet gets one send request; two or more get exactly PRE_POLL_SIZE
     * requests, whatever the queue length. With 2 packets and size 4, the scheduler is handed the
     * stage 4 times, and getData returns null once the queue is drained.
     */
    @Override
    public final void prePoolCmdQueue() {
        if (mCmdQueue.size() == 0) {
            return;
        }

        if (mCmdQueue.size() < 2) {
            poolCmdToSend();
        } else {
            gLogger.d(stageName, " PrePollSize = " + PRE_POLL_SIZE);
            for (int i = 0; i < PRE_POLL_SIZE; i++) {
                poolCmdToSend();
            }
        }
    }

    /**
     * The optional sleep blocks the calling thread for DELAY_POLL_TIME milliseconds before the
     * next send request.
     */
    @Override
    public final void pollCmdQueue() {
        gLogger.d(stageName, " pollCmdQueue mCmdPacketQueue.size() = " + mCmdQueue.size());
        if (mCmdQueue.size() != 0) {
            if (DELAY_POLL_TIME > 0) {
                SystemClock.sleep(DELAY_POLL_TIME);
            }
            poolCmdToSend();
        }
    }

    /**
     * Replies that do not match the outer id and type are ignored, leaving the previous success
     * flag and status untouched.
     */
    @Override
    public final void handleResp(int raceId, byte[] packet, int type) {
        gLogger.d(stageName, "Rx packet: " + Converter.byte2HexStr(packet));

        if (raceId != mRaceId || type != mRespType) {
            return;
        }
        mRespSuccess = false;

        if (mIsRelay) {
            // Relay replies are unwrapped, and the inner type and id must also match before the
            // inner status is used.
            packet = RelayRespExtracter.extractRelayRespPacket(packet);
            type = RelayRespExtracter.extractRaceType(packet);
            raceId = RelayRespExtracter.extractRaceId(packet);

            if (type != mRelayRaceType || raceId != mRelayRaceId) {
                return;
            }

            mStatus = RelayRespExtracter.extractStatus(raceId, packet);
        }
        else {
            //race ids 0x0900 and 0x0901 carry the status code at a later offset
            if (raceId == 0x0900 || raceId == 0x0901) {
                // For race ids 0x0900 and 0x0901 the status is read from offset 8; for all others
                // it is read from offset 6.
                mStatus = packet[8];
            } else {
                mStatus = packet[6];
            }
        }


        parsePayloadAndCheckCompeted(raceId, packet, mStatus, type);

        // Reads mStatus after parsing, which may have reset it to 0 or -1. A failed decode
        // therefore counts as failure even when the raw status was 0.
        if (mStatus == 0) {
            this.mRespSuccess = true;
            mCompletedTaskCount++;
        }
        else
            this.mRespSuccess = false;

        gLogger.d(stageName, "mStatusCode =" + mStatus);
        gLogger.d(stageName, "mIsRespSuccess =" + this.mRespSuccess);
    }

    /**
     * Subclasses override this. The whole reply, header included, goes to genResponseWithFormat,
     * and the packet to update is the one stored under stageName.
     */
    public void parsePayloadAndCheckCompeted(int raceid, byte[] packet, byte statusCode, int type) {
        gLogger.d(stageName, "resp packet: " + Converter.byte2HexStr(packet));
        RacePacket racePacket = mPacketMap.get(this.stageName);
        Map<String, String> res = genResponseWithFormat(packet);


        //if the stage is unnecessary checking status code, assume statusCode to 0
        statusCode = mCheckStatusCode ? statusCode : 0;

        // Success needs both a zero status, or no status check, and a decoded payload; only then
        // is mResponse replaced.
        if (statusCode == 0 && res != null) {
            mResponse = res;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mRespSuccess = true;
            mStatus = 0;
            if (mCompletion != null)
                mCompletion.complete((byte) 0, this);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatus = -1;
        }
    }

    /**
     * The counter is incremented before the check. With the default limit of 0, the first call
     * returns false; with a limit of 2, calls one and two retry and the third gives up. The packet
     * is rebuilt only if the queue is empty, and polling runs later on the manager's handler.
     */
    @Override
    final public boolean doRetry() {
        if (++mRetryCount <= mRetryLimit) {
            if (isCmdQueueEmpty())
                genRacePackets();
            gLogger.d(stageName, "start to retry");
            mAncMgr.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
            return true;
        }
        return false; //retry over limit
    }

    @Override
    public final boolean isStopWhenFail() {
        return mStopWhenFail;
    }

    /**
     * Clears pending packets and blocks any later start.
     */
    @Override
    public final void stop() {
        if (mCmdQueue != null)
            mCmdQueue.clear();
        mIsStopped = true;
    }

    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    /**
     * Polls one packet. A packet that needs a reply sets the waiting flag and starts the manager's
     * response timer before its raw bytes are returned.
     */
    @Override
    public final byte[] getData() {
        gLogger.d(stageName, "getData()");
        RacePacket packet = (RacePacket) mCmdQueue.poll();
        if (packet != null) {
            if (packet.isNeedResp()) {
                mIsWaitingResp = true;
                mAncMgr.startRspTimer();
            }

            return packet.getRaw();
        }
        gLogger.d(stageName, "getData(): cmd is null");
        return null;
    }

    @Override
    public final boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return mCmdQueue.isEmpty();
    }

    /**
     * Clears the queue, re-queues NotSend packets after raising their retry counters, and returns
     * true as soon as any packet has reached its retry limit. Packets in the Error or Success
     * state are not re-queued.
     */
    @Override
    public final boolean isRetryUpToLimit() {
        mCmdQueue.clear();
        for (Object obj : mPacketMap.values()) {
            RacePacket pkt = (RacePacket) obj;

            if (pkt.isRetryUpperLimit()) {
                gLogger.d(stageName, "retry reach upper limit: " + pkt.toHexString());
                return true;
            } else if (pkt.getPacketStatusEnum() == PacketStatusEnum.NotSend) {
                pkt.increaseRetryCounter();
                mCmdQueue.offer(pkt);
            }
        }
        return false;
    }

    @Override
    public final byte getRespType() {
        return mRespType;
    }

    @Override
    public final boolean isCustomizedStage() {
        return mCustomizedStage;
    }

    /**
     * Every stage returns the same key.
     */
    @Override
    public final String getLockerKey() {
        return "LorvevelANC";
    }

    @Override
    public final String getSimpleName() {
        return stageName;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return mRespSuccess;
    }

    /**
     * In relay mode, eventId and opId are ignored. Outer packets shorter than 9 bytes are rejected
     * before unwrapping, and the inner type and id are compared. Extraction errors are logged and
     * treated as an unexpected reply.
     */
    @Override
    public boolean isExpectedResp(int eventId, int opId, byte[] packet) {
        try {
            if (mIsRelay) {
                if (packet.length < 9) {
                    return false;
                }

                byte[] relayRespPacket = RelayRespExtracter.extractRelayRespPacket(packet);
                byte relayRespRaceType = RelayRespExtracter.extractRaceType(relayRespPacket);
                int relayRespRaceId = RelayRespExtracter.extractRaceId(relayRespPacket);

                if (relayRespRaceType == mRelayRaceType && relayRespRaceId == mRelayRaceId) {
                    return true;
                }
            } else if (opId == mRespType && eventId == mRaceId) {
                return true;
            }
        } catch (Exception ex) {
            gLogger.e(ex);
        }

        return false;
    }

    @Override
    public final String getErrorReason() {
        return mErrorReason;
    }

    @Override
    public final boolean isErrorOccurred() {
        return mErrorOccurred;
    }

    /**
     * True only when every stored packet is Success; an empty map also counts as complete.
     */
    @Override
    public final boolean isCompleted() {
        for (Object obj : mPacketMap.values()) {
            RacePacket pkt = (RacePacket) obj;
            if (pkt.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }

        return true;
    }
}
