/*
 * Models one key-to-action mapping: key type, key id, action event code and a 32-bit mask of the
 * device states in which the action applies. A record serialises to 8 bytes, written as 16 hex
 * characters: type, id, event low then high byte, and state from lowest to highest byte. ToStruct
 * splits a concatenated hex string into such records. getState builds a default state mask for an
 * event by setting bit 1 << stateNumber for each state listed for that event. Static lists shared
 * across the process hold the gesture settings read from the device and those waiting to be
 * written.
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class KeyActionInfo {
    public byte keyType;
    public short keyEvent;
    public int keyState;
    /**
     * This is non-null only for objects built from a hex string. ToString falls back to the static
     * keyID otherwise.
     */
    private Byte parsedID;

    /**
     * The state mask is derived from the event, so ACTION_NONE or an unlisted event gives -1, with
     * all 32 bits set.
     */
    public KeyActionInfo(byte keyType, short keyEvent) {
        this.keyType = keyType;
        this.keyEvent = keyEvent;
        this.keyState = getState(keyEvent);
    }

    public KeyActionInfo(byte keyType, short keyEvent, int keyState) {
        this.keyType = keyType;
        this.keyEvent = keyEvent;
        this.keyState = keyState;
    }

    /**
     * keyData must decode to at least 8 bytes, or the indexing below throws. ToString writes the
     * event low byte at index 2 and the state low byte at index 4, and this constructor reads
     * those same positions.
     */
    public KeyActionInfo(String keyData) {
        byte[] data = Converter.hexStrToBytes(keyData);

        keyType = data[0];
        // This assigns the static keyID, so each parsed record changes the id that ToString uses
        // for every object built without a parsed id.
        keyID = data[1];
        parsedID = data[1];
        keyEvent = Converter.bytesToShort(data[3], data[2]);
        keyState = Converter.bytesToInt32(new byte[]{data[4],data[5],data[6],data[7]});
    }

    public static List<KeyActionInfo> ToStruct(String keyData) {
        List<KeyActionInfo> result = new ArrayList<>();

        // Integer division drops any trailing partial record, so a 40-character string gives 2
        // records and ignores the last 8 characters. An empty string gives an empty list.
        int length = keyData.length() / 16;

        for (int i = 0; i < length; i++) {
            String temp = keyData.substring(16 * i, 16 * (i + 1));
            result.add(new KeyActionInfo(temp));
        }

        return result;
    }

    public final String ToString() {

        byte data0 = keyType;
        // Objects made by the first two constructors take the current static keyID, which is 24
        // unless a string parse has changed it.
        byte data1 = parsedID != null ? parsedID : keyID;
        // For example, keyEvent 0x0105 gives data2 0x05 and data3 0x01. A keyState of -1 makes
        // data4 to data7 all 0xFF.
        byte data2 = (byte)(keyEvent & 0xFF);
        byte data3 = (byte)((keyEvent >> 8) & 0xFF);
        byte data4 = (byte)(keyState & 0xFF);
        byte data5 = (byte)((keyState >> 8) & 0xFF);
        byte data6 = (byte)((keyState >> 16) & 0xFF);
        byte data7 = (byte)((keyState >> 24) & 0xFF);

        byte[] data = new byte[] {data0, data1, data2, data3, data4, data5, data6, data7};

        // The 8 bytes become 16 hex characters, the same width that ToStruct cuts per record.
        return Converter.bytes2HexStrWithoutSeparator(data);
    }

    public static final short GSOUND_PRESS = 0x0100;
    public static final short GSOUND_RELEASE = 0x0101;
    public static final short GSOUND_VOICE_QUERY = 0x0103;
    public static final short GSOUND_NOTIFY = 0x0102;
    public static final short GSOUND_CANCEL = 0x0104;
    public static final short AMA_START = 0x0105;
    public static final short AMA_START_NOTIFY = 0x0106;
    public static final short AMA_LONG_PRESS_TRIGGER_START = 0x011A;
    public static final short AMA_LONG_PRESS_TRIGGER_STOP = 0x011B;
    public static final short WAKE_UP_VOICE_ASSISTANT = 32;
    public static final short WAKE_UP_VOICE_ASSISTANT_CONFIRM = 33;
    public static final short WAKE_UP_VOICE_ASSISTANT_NOTIFY = 34;
    public static final short SHARE_MODE_SWITCH = 0x130;
    public static final short SHARE_MODE_FOLLOWER_SWITCH = 0x131;
    public static final short ANC = (short) 0x91;
    public static final short PASSTHROUGH = (short) 0x90;
    public static final short AMBIENT_AWARE = (short) 0x94;
    public static final short SWITCH_ANC_AND_PASSTHROUGH = (short) 0x92;
    public static final short VOICE_UP = 10;
    public static final short VOICE_DN = 11;
    public static final short ACTION_NONE = 0x00;

    public static final short XIAOAI_START = 0x10F;
    public static final short XIAOAI_START_NOTIFY = 0x110;
    public static final short XIAOAI_LONG_PRESS_TRIGGER_START = 0x115;
    public static final short XIAOAI_LONG_PRESS_TRIGGER_STOP = 0x116;

    public static final short XIAOWEI_START = 0x120;
    public static final short XIAOWEI_START_NOTIFY = 0x121;
    public static final short XIAOWEI_LONG_PRESS_TRIGGER_START = 0x123;
    public static final short XIAOWEI_LONG_PRESS_TRIGGER_STOP = 0x124;

    public static final short SWITCH_EQ = 0x113;

    /**
     * This is mutable and shared by all instances; the string constructor overwrites it.
     */
    public static byte keyID = 24;

    /**
     * These lists are shared across the process. The setters replace the list reference, so a list
     * obtained earlier from a getter no longer receives later add or clear calls.
     */
    private static List<LorvevelGestureInfo> gGotGestureSetting = new ArrayList<>();
    private static List<LorvevelGestureInfo> gToSetGestureSetting = new ArrayList<>();
    public static List<LorvevelGestureInfo> getGotGestureSetting() {return gGotGestureSetting;}
    public static void setGotGestureSetting(List<LorvevelGestureInfo> gGotGestureSetting) {KeyActionInfo.gGotGestureSetting = gGotGestureSetting;}
    public static List<LorvevelGestureInfo> getToSetGestureSetting() {return gToSetGestureSetting;}
    public static void setToSetGestureSetting(List<LorvevelGestureInfo> gToSetGestureSetting) {KeyActionInfo.gToSetGestureSetting = gToSetGestureSetting;}
    public static void addGotGestureSetting(LorvevelGestureInfo inst_) {KeyActionInfo.gGotGestureSetting.add(inst_);}
    public static void addToSetGestureSetting(LorvevelGestureInfo inst_) {KeyActionInfo.gToSetGestureSetting.add(inst_);}
    public static void clearGotGestureSetting() {KeyActionInfo.gGotGestureSetting.clear();}
    public static void clearToSetGestureSetting() {KeyActionInfo.gToSetGestureSetting.clear();}

    public static final short AVRCP_PLAY = 0x53;
    public static final short AVRCP_PAUSE = 0x55;
    public static final short AVRCP_FORWARD = 0x5A;
    public static final short AVRCP_BACKWARD = 0x5B;

    public static final short POWER_OFF = 24 ;

    /**
     * NONE and RELEASE share the value 0x00.
     */
    public static byte NONE = 0x00;
    public static byte RELEASE = 0x00;
    public static byte SHORT_CLICK = 0x01;
    public static byte DOUBLE_CLICK = 0x02;
    public static byte TRIPLE_CLICK = 0x03;
    public static byte LONG_PRESS_1 = 0x04;
    public static byte LONG_PRESS_2 = 0x05;
    public static byte LONG_PRESS_3 = 0x06;
    public static byte SLONG = 0x07;
    public static byte REPEAT = 0x08;
    public static byte PRESS = 0x09;
    public static byte LONG_PRESS_RELEASE_1 = 0x0A;
    public static byte LONG_PRESS_RELEASE_2 = 0x0B;
    public static byte LONG_PRESS_RELEASE_3 = 0x0C;
    public static byte SLONG_RELEASE = 0x0D;
    public static byte DLONG = 0x0E;
    public static byte DLONG_RELEASE = 0x0F;
    public static byte INVALID = 0x10;

    /**
     * These state numbers serve as bit positions in getState. The highest, 28, fits within a
     * 32-bit int. They are non-final, so getState reads whatever values they hold at call time.
     */
    public static byte BT_OFF = 0;
    public static byte DISCONNECTED = 1;
    public static byte CONNECTABLE = 2;
    public static byte CONNECTED = 3;
    public static byte HFP_INCOMING = 4;
    public static byte HFP_OUTGOING = 5;
    public static byte HFP_CALLACTIVE = 6;
    public static byte HFP_CALLACTIVE_WITHOUT_SCO = 7;
    public static byte HFP_TWC_INCOMING = 8;
    public static byte HFP_TWC_OUTGOING = 9;
    public static byte HFP_MULTITPART_CALL = 10;
    public static byte WIRED_MUSIC_PLAY = 16;
    public static byte A2DP_PLAYING = 24;
    public static byte STATE_HELD_ACTIVE = 25;
    public static byte STATE_FIND_ME = 26;
    public static byte STATE_VA = 27;
    public static byte ULTRA_LOW_LATENCY_PLAYING = 28;

    // Bitmask with one bit set per state listed for the key event; -1 for ACTION_NONE.
    public final int getState(short keyEvent) {

        switch (keyEvent) {

            case ACTION_NONE:
                // This returns the same -1 as the default branch, with all bits set.
                return -1;

            // This covers every state listed below except BT_OFF and STATE_VA.
            case POWER_OFF:
                byte[] data_24 = new byte[] { DISCONNECTED, CONNECTABLE, CONNECTED,
                        HFP_INCOMING, HFP_OUTGOING, HFP_CALLACTIVE, HFP_CALLACTIVE_WITHOUT_SCO,
                        HFP_TWC_INCOMING, HFP_TWC_OUTGOING, HFP_MULTITPART_CALL,
                        A2DP_PLAYING, STATE_HELD_ACTIVE, STATE_FIND_ME,
                        ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY };
                int tmp24 = 0;

                for (int i = 0; i < data_24.length; i++) {
                    tmp24 = tmp24 | (1 << data_24[i]);
                }
                return tmp24;

            // These three events share one mask: every state except STATE_FIND_ME and STATE_VA.
            case ANC:
            case SWITCH_ANC_AND_PASSTHROUGH:
            case PASSTHROUGH:
                byte[] data_145 = new byte[] { BT_OFF, DISCONNECTED,
                        CONNECTABLE, CONNECTED, HFP_CALLACTIVE,
                        HFP_MULTITPART_CALL, A2DP_PLAYING, STATE_HELD_ACTIVE,
                        HFP_INCOMING, HFP_OUTGOING, HFP_CALLACTIVE_WITHOUT_SCO,
                        HFP_TWC_INCOMING, HFP_TWC_OUTGOING, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY };
                int tmp145 = 0;

                for (int i = 0; i < data_145.length; i++) {
                    tmp145 = tmp145 | (1 << data_145[i]);
                }
                return tmp145;

            case AVRCP_PLAY:
                // Bits 0 to 3 are set, giving 0b1111 = 15.
                byte[] data_83 = new byte[]{BT_OFF, DISCONNECTED, CONNECTABLE, CONNECTED};
                int tmp83 = 0;

                for (int i = 0; i < data_83.length; i++) {
                    tmp83 = tmp83 | (1 << data_83[i]);
                }

                return tmp83;

            // The literal labels equal the named event constants (256 is GSOUND_PRESS, 0x103 is
            // GSOUND_VOICE_QUERY, and so on), so Java would reject a duplicate label if one of
            // those constants changed to collide.
            case 256:
            case GSOUND_NOTIFY:
            case 0x103:
            case 0x104:
            case AMA_START:
            case 0x106:
            case 0x011A:
            case 0x011B:
            case 0x121:
                byte[] data_gsound = new byte[] {CONNECTED, A2DP_PLAYING,
                        DISCONNECTED, CONNECTABLE, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY};
                int tmp_gsound = 0 ;

                for (int i =0; i<data_gsound.length; i++) {
                    tmp_gsound = tmp_gsound | (1 << data_gsound[i]);
                }
                return tmp_gsound;

            // 257 equals GSOUND_RELEASE. Its mask adds the call states to the GSOUND set but
            // leaves out BT_OFF, STATE_HELD_ACTIVE, STATE_FIND_ME and STATE_VA.
            case 257:

                byte[] data_257 = new byte[] {CONNECTED, A2DP_PLAYING, DISCONNECTED, CONNECTABLE,
                        HFP_CALLACTIVE, HFP_CALLACTIVE_WITHOUT_SCO, HFP_INCOMING, HFP_OUTGOING,
                        HFP_TWC_INCOMING, HFP_TWC_OUTGOING, HFP_MULTITPART_CALL, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY};
                int tmp_257 = 0 ;

                for (int i =0; i<data_257.length; i++) {
                    tmp_257 = tmp_257 | (1 << data_257[i]);
                }
                return tmp_257;

            case XIAOAI_START:
            case XIAOAI_START_NOTIFY:
            case XIAOWEI_START:
                // Bits 3, 16, 24 and 28 give 8 + 65536 + 16777216 + 268435456 = 285278216
                // (0x11010008).
                byte[] data_xiaoai = new byte[] {CONNECTED, A2DP_PLAYING, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY};
                int tmp_xiaoai = 0 ;

                for (int i =0; i<data_xiaoai.length; i++) {
                    tmp_xiaoai = tmp_xiaoai | (1 << data_xiaoai[i]);
                }
                return tmp_xiaoai;
            case WAKE_UP_VOICE_ASSISTANT:
            case WAKE_UP_VOICE_ASSISTANT_CONFIRM:
            case WAKE_UP_VOICE_ASSISTANT_NOTIFY:
                byte[] data_vpa = new byte[] {CONNECTED, A2DP_PLAYING, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY};
                int tmp_vpa = 0 ;

                for (int i =0; i<data_vpa.length; i++) {
                    tmp_vpa = tmp_vpa | (1 << data_vpa[i]);
                }
                return tmp_vpa;

            case XIAOAI_LONG_PRESS_TRIGGER_START:
            case SHARE_MODE_SWITCH:
                // Only CONNECTED and A2DP_PLAYING are set, giving 8 + 16777216 = 16777224
                // (0x01000008).
                byte[] data_xiaoai_long = new byte[] {CONNECTED, A2DP_PLAYING};
                int tmp_xiaoai_long = 0 ;

                for (int i =0; i<data_xiaoai_long.length; i++) {
                    tmp_xiaoai_long = tmp_xiaoai_long | (1 << data_xiaoai_long[i]);
                }
                return tmp_xiaoai_long;

            case XIAOWEI_LONG_PRESS_TRIGGER_START:
            case SHARE_MODE_FOLLOWER_SWITCH:
                byte[] data_xiaowei = new byte[] {CONNECTABLE, DISCONNECTED, CONNECTED, A2DP_PLAYING};
                int tmp_xiaowei = 0 ;

                for (int i =0; i<data_xiaowei.length; i++) {
                    tmp_xiaowei = tmp_xiaowei | (1 << data_xiaowei[i]);
                }
                return tmp_xiaowei;
            case SWITCH_EQ:
            case AVRCP_PAUSE:
            case AVRCP_FORWARD:
            // 0x5b equals AVRCP_BACKWARD, so all four media and EQ events share this mask.
            case 0x5b:
                byte[] data_avrcp_and_eq = new byte[] {A2DP_PLAYING, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY};
                int tmp_avrcp_and_eq = 0 ;

                for (int i =0; i<data_avrcp_and_eq.length; i++) {
                    tmp_avrcp_and_eq = tmp_avrcp_and_eq | (1 << data_avrcp_and_eq[i]);
                }
                return tmp_avrcp_and_eq;
            case XIAOAI_LONG_PRESS_TRIGGER_STOP:
            case XIAOWEI_LONG_PRESS_TRIGGER_STOP:
                // Only STATE_VA (27) is set, giving 0x08000000.
                byte[] data_xiao_long_stop = new byte[] {STATE_VA};
                int tmp_xiao_long_stop = 0 ;

                for (int i =0; i<data_xiao_long_stop.length; i++) {
                    tmp_xiao_long_stop = tmp_xiao_long_stop | (1 << data_xiao_long_stop[i]);
                }
                return tmp_xiao_long_stop;
            case VOICE_UP:
            case VOICE_DN:
                // This covers connected, playback, held and most call states, but not
                // HFP_CALLACTIVE_WITHOUT_SCO.
                byte[] data_volume = new byte[] {CONNECTED, HFP_INCOMING, HFP_OUTGOING, HFP_CALLACTIVE,
                        HFP_TWC_INCOMING, HFP_TWC_OUTGOING, HFP_MULTITPART_CALL, A2DP_PLAYING,
                        STATE_HELD_ACTIVE, ULTRA_LOW_LATENCY_PLAYING, WIRED_MUSIC_PLAY };
                int tmp_volume = 0 ;

                for (int i =0; i<data_volume.length; i++) {
                    tmp_volume = tmp_volume | (1 << data_volume[i]);
                }
                return tmp_volume;

            default:
                // Any event not listed above gets -1, the same value as ACTION_NONE.
                return -1;
        }
    }
}
