/*
 * Models one key-to-action mapping entry as an 8-byte record exchanged as a 16-character hex
 * string, and keeps two process-wide lists of gesture settings: those read back and those waiting
 * to be set. The string constructor decodes one record, ToStruct splits a longer string into
 * records and decodes each, and ToString encodes an instance into the same byte positions. keyID
 * is a static field shared by all instances, so decoding a record changes the value every later
 * ToString writes. The byte constants name key event and device state codes, and the short
 * constants name action codes carried in keyEvent.
 */
package com.lorvevel.libmmi158x.model;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class KeyActionInfo {

    /**
     * Static list shared across the process; setGotGestureSetting replaces the reference, so
     * callers holding the old list no longer see later adds or clears.
     */
    private static List<LorvevelGestureInfo> gGotGestureSetting = new ArrayList<>();

    public static List<LorvevelGestureInfo> getGotGestureSetting() {
        return gGotGestureSetting;
    }

    public static void setGotGestureSetting(List<LorvevelGestureInfo> gotGestureSetting) {
        gGotGestureSetting = gotGestureSetting;
    }

    public static List<LorvevelGestureInfo> getToSetGestureSetting() {
        return gToSetGestureSetting;
    }

    public static void setToSetGestureSetting(List<LorvevelGestureInfo> toSetGestureSetting) {
        gToSetGestureSetting = toSetGestureSetting;
    }

    /**
     * Declared after its accessors, which Java allows for static fields; like the list of settings
     * read back, it is shared and can be replaced.
     */
    private static List<LorvevelGestureInfo> gToSetGestureSetting = new ArrayList<>();

    public static void addGotGestureSetting(LorvevelGestureInfo info) {
        gGotGestureSetting.add(info);
    }

    public static void clearGotGestureSetting() {
        gGotGestureSetting.clear();
    }

    public static void addToSetGestureSetting(LorvevelGestureInfo info) {
        gToSetGestureSetting.add(info);
    }

    public static void clearToSetGestureSetting() {
        gToSetGestureSetting.clear();
    }

    /**
     * Starts as 0x18 and is overwritten on each call of the string constructor.
     */
    public static byte keyID = (byte) 0x18;

    // Key event values
    public static byte NONE = 0;
    /**
     * NONE and RELEASE share the value 0, so a code of 0 cannot tell them apart.
     */
    public static byte RELEASE = 0;
    public static byte SHORT_CLICK = 1;
    public static byte DOUBLE_CLICK = 2;
    public static byte TRIPLE_CLICK = 3;
    public static byte LONG_PRESS_1 = 4;
    public static byte LONG_PRESS_2 = 5;
    public static byte LONG_PRESS_3 = 6;
    public static byte SLONG = 7;
    public static byte REPEAT = 8;
    public static byte PRESS = 9;
    public static byte LONG_PRESS_RELEASE_1 = 10;
    public static byte LONG_PRESS_RELEASE_2 = 11;
    public static byte LONG_PRESS_RELEASE_3 = 12;
    public static byte SLONG_RELEASE = 13;
    public static byte DLONG = 14;
    public static byte DLONG_RELEASE = 15;
    public static byte INVALID = 16;

    // Device state values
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

    public byte keyType;

    /**
     * A 16-bit action code such as AVRCP_PLAY or TAKE_PHOTO; codes above 0x7FFF are stored as
     * negative values.
     */
    public short keyEvent;

    public int keyState;

    /**
     * keyState comes from getState, which returns 0 for every event, so entries built this way
     * always carry state 0.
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
     * The decoded bytes must number at least 8: keyType at 0, keyID at 1, keyEvent from bytes 2..3
     * with byte 3 passed first, and keyState from bytes 4..7. A shorter input throws
     * ArrayIndexOutOfBoundsException out of the constructor.
     */
    public KeyActionInfo(String str) {
        byte[] data = Converter.hexStrToBytes(str);

        int dataIndex = 0;
        this.keyType = data[dataIndex];
        dataIndex++;

        // Writes the static keyID through the instance, which changes it for all instances.
        this.keyID = data[dataIndex];
        dataIndex++;

        this.keyEvent = Converter.bytesToShort(data[dataIndex + 1], data[dataIndex]);
        dataIndex++;
        dataIndex++;


        byte[] keyStateBytes = {
                data[dataIndex],
                data[dataIndex + 1],
                data[dataIndex + 2],
                data[dataIndex + 3],
        };
        this.keyState = Converter.bytesToInt32(keyStateBytes);
    }

    /**
     * Slices the string into 16-character rows, one per 8-byte record, and drops any leftover
     * characters. A 40-character string gives two entries and ignores the last 8, and an empty
     * string yields an empty list.
     */
    public static List<KeyActionInfo> ToStruct(String s) {
        List<KeyActionInfo> list = new ArrayList<>();
        int COL_SIZE = 16;
        int RowSize = s.length() / COL_SIZE;

        for (int i = 0; i < RowSize; i++) {
            String sub = s.substring(i * COL_SIZE, COL_SIZE * (i + 1));
            list.add(new KeyActionInfo(sub));
        }

        return list;
    }

    /**
     * Fills the same 8 positions the string constructor reads, writing multi-byte values low byte
     * first. For example, keyEvent 0x0123 with keyState 1 gives bytes 23 01 01 00 00 00 after
     * keyType and keyID.
     */
    public final String ToString() {
        int i = 0;
        byte[] bytes = {0, 0, 0, 0, 0, 0, 0, 0};

        bytes[i] = this.keyType;
        i++;

        bytes[i] = KeyActionInfo.keyID;
        i++;

        bytes[i] = (byte) (this.keyEvent & 0x00FF);
        i++;

        bytes[i] = (byte) ((this.keyEvent >> 8) & 0x00FF);
        i++;

        bytes[i] = (byte) (this.keyState & 0xFF);
        i++;

        bytes[i] = (byte) ((this.keyState >> 8) & 0xFF);
        i++;

        bytes[i] = (byte) ((this.keyState >> 16) & 0xFF);
        i++;

        bytes[i] = (byte) ((this.keyState >> 24) & 0xFF);
        i++;

        return Converter.bytes2HexStrWithoutSeparator(bytes);
    }


    public static final short GSOUND_PRESS = 256;
    public static final short GSOUND_RELEASE = 257;
    public static final short GSOUND_NOTIFY = 258;
    public static final short GSOUND_VOICE_QUERY = 259;
    public static final short GSOUND_CANCEL = 260;
    public static final short AMA_START = 261;
    public static final short AMA_START_NOTIFY = 262;
    public static final short SWITCH_EQ = 275;
    public static final short XIAOAI_START = 271;
    public static final short XIAOAI_START_NOTIFY = 272;
    public static final short XIAOAI_LONG_PRESS_TRIGGER_START = 277;
    public static final short XIAOAI_LONG_PRESS_TRIGGER_STOP = 278;
    public static final short XIAOWEI_START = 288;
    public static final short XIAOWEI_START_NOTIFY = 289;
    public static final short XIAOWEI_LONG_PRESS_TRIGGER_START = 291;//0x0123
    public static final short XIAOWEI_LONG_PRESS_TRIGGER_STOP = 292;//0x0124
    public static final short AMA_LONG_PRESS_TRIGGER_START = (short) 0x011A;
    public static final short AMA_LONG_PRESS_TRIGGER_STOP = (short) 0x011B;
    public static final short SHARE_MODE_SWITCH = 304;
    public static final short SHARE_MODE_FOLLOWER_SWITCH = 305;
    public static final short TRIGGER_SPOTIFY = 330;

    public static final short VOICE_UP = 10;
    public static final short VOICE_DN = 11;
    public static final short PASSTHROUGH = 144;
    public static final short ANC = 145;
    public static final short SWITCH_ANC_AND_PASSTHROUGH = 146;
    public static final short AMBIENT_AWARE = 148;
    public static final short WAKE_UP_VOICE_ASSISTANT = 32;
    public static final short WAKE_UP_VOICE_ASSISTANT_CONFIRM = 33;
    public static final short WAKE_UP_VOICE_ASSISTANT_NOTIFY = 34;

    public static final short TAKE_PHOTO = (short) 0xF001;//-4095;

    public static final short AVRCP_PLAY = 83;
    public static final short AVRCP_PAUSE = 85;
    public static final short AVRCP_FORWARD = 90;
    public static final short AVRCP_BACKWARD = 91;


    public static final short ACTION_NONE = 0;
    public static final short POWER_OFF = 24;


    /**
     * Ignores its argument and returns 0.
     */
    public final int getState(short keyEvent) {
        return 0;
    }
}
