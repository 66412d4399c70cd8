/*
 * Models one 8-byte key mapping record: key type, key id, a 16-bit event written low byte first,
 * and a 32-bit state bitmask written low byte first. ToString encodes a record as hex. The string
 * constructor and ToStruct decode hex back into records. getState builds the default state mask
 * for an event, with one bit per state number. Two static gesture setting lists are also kept here
 * and shared by all callers.
 */
package com.lorvevel.libmmi1562.model;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class KeyActionInfo {

    // define key ID
    public static byte keyID = (byte)0x00;

    // define key type
    public static byte NONE                                = (byte)0x00;
    public static byte TAP                                 = (byte)0x00;
    public static byte PRESS                               = (byte)0x01;
    public static byte PRESS_RELEASE                       = (byte)0x02;
    public static byte LONGPRESS                           = (byte)0x03;
    public static byte LONGPRESS_RELEASE                   = (byte)0x04;
    public static byte DOUBLE_CLICK                        = (byte)0x05;
    public static byte TRIPLE_CLICK                        = (byte)0x06;
    public static byte LONGLONGPRESS                       = (byte)0x07;
    public static byte LONGLONGPRESS_RELEASE               = (byte)0x08;
    public static byte EXTREMELY_LONGPRESS                 = (byte)0x09;
    public static byte EXTREMELY_LONGPRESS_RELEASE         = (byte)0x0A;
    public static byte REPEAT                              = (byte)0x0B;
    public static byte DOWN                                = (byte)0x0C;
    public static byte UP                                  = (byte)0x0D;
    public static byte ACTION_NUM                          = (byte)0x0E;
    public static byte BUTTON_SEQUENCE1_TIMEOUT            = (byte)0x0F;


    // define key event/action
    public static final short ACTION_NONE                   = 0;
    public static final short VOICE_UP                      = 10;      // 0x000A
    public static final short VOICE_DN                      = 11;      // 0x000B
    public static final short POWER_OFF                     = 24;      // 0x0018
    public static final short ACPCALL                       = 59;      // 0x003B
    public static final short SET_VOICE_RECOGNITION         = 51;      // 0x0033
    public static final short AIROTHRU                      = (short)139;     // 0x008B
    public static final short AVRCP_FORWARD                 = (short)90;      // 0x005A
    public static final short AVRCP_BACKWARD                = (short)91;      // 0x005B
    public static final short AVRCP_PLAY                    = (short)83;      // 0x0053
    public static final short ANC_SWITCH                    = (short)148;     // 0x0094
    public static final short PEQ_GROUP_CHANGE              = (short)97;      // 0x0061
    public static final short SWITCH_ANC_AND_PASSTHROUGH    = (short)189;     // 0x00BD
    public static final short TRIGGER_SPOTIFY               = (short)190;     // 0x00BE
    public static final short TAKE_PHOTO                    = (short)192;

    // define key state
    public static byte OFF                     = 0;
    public static byte CONDISCABLE             = 1;
    public static byte CONNECTABLE             = 2;
    public static byte CONNECTED               = 3;
    public static byte HFP_INCOMING            = 4;
    public static byte HFP_OUTGOING            = 5;
    public static byte HFP_CALLACTIVE          = 6;
    public static byte HFP_CALLACTIVE_WITHOUT_SCO = 7;
    public static byte HFP_CAIMG               = 8;
    public static byte HFP_CAOGG               = 9;
    public static byte HFP_CAMULTY             = 10;
    public static byte FAKEON                  = 11;
    public static byte FAKEOFF                 = 12;
    public static byte DETACHING_LINK          = 13;
    public static byte TEST_MODE               = 14;
    public static byte FM                      = 15;
    public static byte LINE_IN                 = 16;
    public static byte UPDATING                = 17;
    public static byte UPDATED_OK              = 18;
    public static byte UPDATED_FAIL            = 19;
    public static byte VOICE_PROMPT_LANG_SELECT   = 20;
    public static byte AWS_PAIRING             = 21;
    public static byte INQUIRY                 = 22;
    public static byte MP_STATE                = 23;
    public static byte MP3                     = 24;
    public static byte TOTAL_STATE_NO               = 31;


    public byte keyType;
    public short keyEvent;
    public int keyState;        // 32 bits, each bit stands for a state

    /**
     * The setters store the caller's list itself, so later add or clear calls act on that caller's
     * list.
     */
    private static List<LorvevelGestureInfo> gToSetGestureSetting = new ArrayList<>();
    private static List<LorvevelGestureInfo> gGotGestureSetting = new ArrayList<>();

    public KeyActionInfo(byte keyType, short keyEvent, int keyState) {
        this.keyType = keyType;
        this.keyEvent = keyEvent;
        this.keyState = keyState;
    }

    /**
     * Derives the state from the event: ACTION_NONE gives -1 (all bits set), and events getState
     * does not list give 0.
     */
    public KeyActionInfo(byte keyType, short keyEvent) {
        this.keyType = keyType;
        this.keyEvent = keyEvent;
        this.keyState = getState(keyEvent);
    }

    /**
     * Expects 16 hex characters and reads each field from the position ToString writes it to.
     * Decoding has a side effect: it replaces the shared keyID. Input yielding fewer than 8 bytes
     * makes the indexing throw.
     */
    public KeyActionInfo(String hexString) {

        byte [] byteArray = Converter.hexStrToBytes(hexString);

        this.keyType = byteArray[0];

        keyID = byteArray[1];

        int startIndex = 2;
        short tmpKeyEvent = Converter.bytesToShort(byteArray[startIndex+1], byteArray[startIndex]);
        this.keyEvent = tmpKeyEvent;

        startIndex += 2;
        int tmpKeyState = Converter.bytesToInt32(new byte[]
                { byteArray[startIndex++], byteArray[startIndex++], byteArray[startIndex++], byteArray[startIndex++] });
        this.keyState = tmpKeyState;
    }

    public static void setGotGestureSetting(List<LorvevelGestureInfo> list) {
        gGotGestureSetting = list;
    }

    public static void clearGotGestureSetting() {
        gGotGestureSetting.clear();
    }

    public static void clearToSetGestureSetting() {
        gToSetGestureSetting.clear();
    }

    public static void addToSetGestureSetting(LorvevelGestureInfo info) {
        gToSetGestureSetting.add(info);
    }

    public static void addGotGestureSetting(LorvevelGestureInfo info) {
        gGotGestureSetting.add(info);
    }

    public static void setToSetGestureSetting(List<LorvevelGestureInfo> list) {
        gToSetGestureSetting = list;
    }

    public static List<LorvevelGestureInfo> getGotGestureSetting() {
        return gGotGestureSetting;
    }

    public static List<LorvevelGestureInfo> getToSetGestureSetting() {
        return gToSetGestureSetting;
    }



    /**
     * Writes fields low byte first. Example: TAP with VOICE_UP and its default state 0x01010778
     * with keyID 0 gives bytes 00 00 0A 00 78 07 01 01.
     */
    public final String ToString() {

        byte[] byteArray = new byte[8];

        int startIndex = 0;
        byteArray[startIndex++] = this.keyType;

        byteArray[startIndex++] = keyID;

        byteArray[startIndex++] = (byte) (this.keyEvent & 0xFF);
        byteArray[startIndex++] = (byte) ((this.keyEvent >> 8) & 0xFF);

        byteArray[startIndex++] = (byte) (this.keyState & 0xFF);
        byteArray[startIndex++] = (byte) ((this.keyState >> 8) & 0xFF);
        byteArray[startIndex++] = (byte) ((this.keyState >> 16) & 0xFF);
        byteArray[startIndex++] = (byte) ((this.keyState >> 24) & 0xFF);

        return Converter.bytes2HexStrWithoutSeparator(byteArray);
    }

    /**
     * Cuts the string into 16-character chunks. Leftover characters that do not fill a chunk are
     * ignored, so 40 characters give two records. An empty string gives an empty list.
     */
    public static List<KeyActionInfo> ToStruct(String hexString) {

        List<KeyActionInfo> result = new ArrayList<>();

        int keyLen = 8;          // 8 bytes, 2 hex characters each
        int packNum = hexString.length() / (2 * keyLen);

        for (int i = 0; i < packNum; i++) {
            String key = hexString.substring(i * (2 * keyLen), ((i + 1) * (2 * keyLen)));
            KeyActionInfo keyActionInfo = new KeyActionInfo(key);
            result.add(keyActionInfo);
        }

        return result;
    }


    /**
     * ACTION_NONE returns -1 with all bits set. Otherwise the mask is the OR of one bit per listed
     * state. Example: AVRCP_PLAY (83) lists only CONNECTED (3), giving 8. Events not listed here,
     * such as POWER_OFF or ACPCALL, give 0.
     */
    public static int getState(short keyEvent){

        if (keyEvent == 0) {
            return -1;
        }

        byte[] stateList;
        int keyState = 0;

        if (keyEvent == 51 || keyEvent == 83 || keyEvent == 97) {
            byte[] tmpStateList = {
                    CONNECTED
            };
            stateList = tmpStateList;
        } else if (keyEvent == 10 || keyEvent == 11) {
            byte[] tmpStateList = {
                    CONNECTED, HFP_INCOMING, HFP_OUTGOING,
                    HFP_CALLACTIVE,
                    HFP_CAIMG, HFP_CAOGG, HFP_CAMULTY,
                    LINE_IN, MP3
            };
            stateList = tmpStateList;
        } else if (keyEvent == 190 || keyEvent == 192) {
            byte[] tmpStateList = {
                    CONNECTED, MP3
            };
            stateList = tmpStateList;
        } else if (keyEvent == 90 || keyEvent == 91) {
            byte[] tmpStateList = {
                    CONNECTED
            };
            stateList = tmpStateList;
        } else if (keyEvent == 139 || keyEvent == 148) {
            byte[] tmpStateList = {
                CONDISCABLE, CONNECTABLE, CONNECTED,
                HFP_INCOMING, HFP_OUTGOING, HFP_CALLACTIVE, HFP_CALLACTIVE_WITHOUT_SCO,
                HFP_CAIMG, HFP_CAOGG, HFP_CAMULTY
            };
            stateList = tmpStateList;
        } else if (keyEvent == 189) {
            byte[] tmpStateList = {
                CONDISCABLE, CONNECTABLE, CONNECTED,
                HFP_INCOMING, HFP_OUTGOING, HFP_CALLACTIVE, HFP_CALLACTIVE_WITHOUT_SCO,
                HFP_CAIMG, HFP_CAOGG, HFP_CAMULTY
            };
            stateList = tmpStateList;
        } else {
            stateList = new byte[0];
        }

        for (int i = 0; i < stateList.length; i++) {
            int shiftN = stateList[i];
            // State values here go up to 24, so every shift stays within the 32-bit int.
            keyState |= ( 1 << shiftN );
        }

        return keyState;
    }

}
