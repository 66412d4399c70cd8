/*
 * Converts between a list of gesture/action pairs and a packed hex key map made of 8-byte
 * KeyActionInfo records, in both directions. genKeyStruct keeps only the gestures for the active
 * earbud side (odd ids for left, even ids for right, with the relay flag swapping sides). It then
 * maps each action id to a key event and concatenates the encoded records. parseKeyMap decodes a
 * hex map into mResultList, and parseKeyStruct reduces it to one action id per key type. Those
 * pairs are turned back into gesture ids for the active side. All state is static and shared, so
 * setParam must run before either direction, because getGestureId and genKeyStruct read its flags.
 */
package com.lorvevel.libmmi1562.Utility;

import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeyActionUtility {

    /**
     * Records decoded by the most recent parseKeyMap; both containKeySetting overloads search this
     * list.
     */
    private static List<KeyActionInfo> mResultList = new ArrayList<>();

    /**
     * Key type to action id, filled by parseKeyStruct; put overwrites, so there is at most one
     * entry per key type.
     */
    private static HashMap<Byte, Integer> mParseResultMap = new HashMap<>();

    /**
     * Selects even gesture ids (true) or odd gesture ids (false) when no relay is active.
     */
    private static boolean mIsAgentRight = false;

    // when true, the agent side is reversed
    private static boolean mIsRelay = false;

    /**
     * Matches on key type and event and ignores keyState; an empty list gives false.
     */
    private static boolean containKeySetting(byte keyType, short keyEvent){

        boolean ret = false;

        if (mResultList == null || mResultList.size() == 0) {
            return false;
        }

        for (int i = 0; i < mResultList.size(); i++) {

            if (mResultList.get(i).keyType == keyType &&
                    mResultList.get(i).keyEvent == keyEvent) {
                return true;
            }

        }

        return ret;
    }

    /**
     * Also requires an exact keyState match; parseKeyStruct uses it only for ACTION_NONE, whose
     * expected state from getState(0) is -1, meaning all 32 bits set.
     */
    private static boolean containKeySetting(byte keyType, short keyEvent, int keyState){

        boolean ret = false;

        if (mResultList == null || mResultList.size() == 0) {
            return false;
        }

        for (int i = 0; i < mResultList.size(); i++) {

            if (mResultList.get(i).keyType == keyType &&
                    mResultList.get(i).keyEvent == keyEvent &&
                    mResultList.get(i).keyState == keyState) {
                return true;
            }
        }

        return ret;
    }


    /**
     * Produces five entries, one per supported key type, each with action 209; the ids depend on
     * the current side flags, for example 1, 3, 5, 7, 11 for a non-relay left agent.
     */
    public static List<LorvevelGestureInfo> genDefaultResult(){

        List<LorvevelGestureInfo> result = new ArrayList<>();
        byte [] keyTypeList = {KeyActionInfo.TAP,
                KeyActionInfo.DOUBLE_CLICK,
                KeyActionInfo.LONGPRESS,
                KeyActionInfo.TRIPLE_CLICK,
                KeyActionInfo.PRESS_RELEASE};

        for (int i = 0; i < keyTypeList.length; i++) {
            result.add(new LorvevelGestureInfo(
                    getGestureId(keyTypeList[i]),
                    209));    // means unavailable
        }
        return result;
    }


    /**
     * Maps each left/right gesture id pair to one key type regardless of side, so 11 and 12 both
     * give PRESS_RELEASE; ids 9, 10 or any other value give -1.
     */
    private static byte getKeyType(int gestureId) {

        byte keyType = -1;

        switch (gestureId) {
            case 1:
            case 2:
                keyType = KeyActionInfo.TAP;
                break;

            case 3:
            case 4:
                keyType = KeyActionInfo.DOUBLE_CLICK;
                break;

            case 5:
            case 6:
                keyType = KeyActionInfo.LONGPRESS;
                break;

            case 7:
            case 8:
                keyType = KeyActionInfo.TRIPLE_CLICK;
                break;

            case 11:
            case 12:
                keyType = KeyActionInfo.PRESS_RELEASE;
                break;
        }

        return keyType;
    }

    /**
     * Inverse of getKeyType for the effective side: odd id for left, even id for right. For
     * example, DOUBLE_CLICK with the right agent under relay flips to left and gives 3; an
     * unlisted key type gives -1.
     */
    private static int getGestureId(byte keyType) {

        boolean tmpUseRightAgent = mIsAgentRight;

        if (mIsRelay) {
            tmpUseRightAgent = !tmpUseRightAgent;
        }

        int gestureId = -1;

        if (keyType == KeyActionInfo.TAP) {
            if (tmpUseRightAgent) {
                gestureId = 2;
            } else  {
                gestureId = 1;
            }
        } else if (keyType == KeyActionInfo.DOUBLE_CLICK) {
            if (tmpUseRightAgent) {
                gestureId = 4;
            } else  {
                gestureId = 3;
            }
        } else if (keyType == KeyActionInfo.LONGPRESS) {
            if (tmpUseRightAgent) {
                gestureId = 6;
            } else  {
                gestureId = 5;
            }
        } else if (keyType == KeyActionInfo.TRIPLE_CLICK) {
            if (tmpUseRightAgent) {
                gestureId = 8;
            } else  {
                gestureId = 7;
            }
        } else if (keyType == KeyActionInfo.PRESS_RELEASE) {
            if (tmpUseRightAgent) {
                gestureId = 12;
            } else  {
                gestureId = 11;
            }
        }

        return gestureId;
    }

    /**
     * Translates an action id into a key event and encodes one 16-hex-character record, with
     * keyState computed by getState. Action ids with no case, such as 4, 9 or 209, return an empty
     * string, so that gesture adds nothing to the map. Example: gesture 4 with action 1 encodes
     * DOUBLE_CLICK with VOICE_UP.
     */
    private static String getGeneralKeyStruct(int gestureId, int action) {
        byte keyType = getKeyType(gestureId);
        String keyStruct = "";

        switch (action) {
            case 0:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.ACTION_NONE).ToString();
                break;

            case 1:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.VOICE_UP).ToString();
                break;

            case 2:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.VOICE_DN).ToString();
                break;

            case 3:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.ANC_SWITCH).ToString();
                break;

            case 5:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.AIROTHRU).ToString();
                break;

            case 6:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.AVRCP_FORWARD).ToString();
                break;

            case 7:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.AVRCP_BACKWARD).ToString();
                break;

            case 8:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.AVRCP_PLAY).ToString();
                break;

            case 10:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.SWITCH_ANC_AND_PASSTHROUGH).ToString();
                break;

            case 160:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.SET_VOICE_RECOGNITION).ToString();
                break;

            case 208:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.PEQ_GROUP_CHANGE).ToString();
                break;

            case 212:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.TRIGGER_SPOTIFY).ToString();
                break;

            case 240:
                keyStruct += new KeyActionInfo(keyType, KeyActionInfo.TAKE_PHOTO).ToString();
                break;

            default:
                break;
        }

        return keyStruct;

    }

    /**
     * Concatenates the records of the selected side and converts the hex to bytes. Example without
     * relay and with the left agent: gesture 1 (odd) is encoded and gesture 2 is skipped. A
     * negative id such as -1 has remainder -1 in Java, so it matches neither parity and is
     * skipped.
     */
    public static byte[] genKeyStruct(List<LorvevelGestureInfo> actionInfoList){

        String result = "";

        for (int i = 0; i < actionInfoList.size(); i++) {

            LorvevelGestureInfo info = actionInfoList.get(i);

            if (!mIsRelay) {

                if ((mIsAgentRight && info.getGestureId() % 2 == 0) || (!mIsAgentRight && info.getGestureId() % 2 == 1)) {
                    result += getGeneralKeyStruct(info.getGestureId(), info.getActionId());
                }

            } else {    // relay

                if ((!mIsAgentRight && info.getGestureId() % 2 == 0) || (mIsAgentRight && info.getGestureId() % 2 == 1)) {
                    result += getGeneralKeyStruct(info.getGestureId(), info.getActionId());
                }

            }
        }

        // When nothing was selected or every action was unmapped, one NONE record with event 0 and
        // state 0 is sent, so the output always holds at least 8 bytes.
        if (result.isEmpty()) {
            result += new KeyActionInfo(KeyActionInfo.NONE, KeyActionInfo.ACTION_NONE, 0).ToString();
        }

        return Converter.hexStrToBytes(result);
    }

    /**
     * Both static containers are replaced before decoding, so results from an earlier call never
     * leak in. The input is upper-cased before parsing. Entries come out in HashMap iteration
     * order, not key type order, and parseKeyStruct gives each of the five key types an entry.
     */
    public static List<LorvevelGestureInfo> parseKeyMap(String hexStringWithoutSeperator){

        mResultList = new ArrayList<>();
        mParseResultMap = new HashMap<>();
        List<LorvevelGestureInfo> result = new ArrayList<>();
        mResultList = KeyActionInfo.ToStruct(hexStringWithoutSeperator.toUpperCase());

        parseKeyStruct();

        if (mParseResultMap == null || mParseResultMap.size() == 0) {
            return result;
        }

        for (Map.Entry<Byte, Integer> entry : mParseResultMap.entrySet()) {
            byte keyType = entry.getKey();
            int actionId = entry.getValue();
            result.add(new LorvevelGestureInfo(getGestureId(keyType), actionId));
        }

        return result;
    }

    /**
     * For each key type, the event checks run in a fixed sequence and every match overwrites the
     * previous one, so the last matching check wins. For example, if TAP has both VOICE_UP and
     * AVRCP_PLAY records, TAP maps to 8. AVRCP_PLAY is checked after SWITCH_ANC_AND_PASSTHROUGH,
     * so it beats it.
     */
    private static void parseKeyStruct(){

        if (mParseResultMap == null) {
            mParseResultMap = new HashMap<>();
        }

        mParseResultMap.clear();
        byte[] keyTypeList = {KeyActionInfo.TAP,
                KeyActionInfo.DOUBLE_CLICK,
                KeyActionInfo.LONGPRESS,
                KeyActionInfo.TRIPLE_CLICK,
                KeyActionInfo.PRESS_RELEASE};

        for (int i = 0; i < keyTypeList.length; i++) {

            // Only ACTION_NONE is matched together with its state, so a NONE record counts only
            // when its state mask is all ones.
            if (containKeySetting(keyTypeList[i], KeyActionInfo.ACTION_NONE, KeyActionInfo.getState(KeyActionInfo.ACTION_NONE))) {
                mParseResultMap.put(keyTypeList[i], 0);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.VOICE_UP)) {
                mParseResultMap.put(keyTypeList[i], 1);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.VOICE_DN)) {
                mParseResultMap.put(keyTypeList[i], 2);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.ANC_SWITCH)) {
                mParseResultMap.put(keyTypeList[i], 3);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.AIROTHRU)) {
                mParseResultMap.put(keyTypeList[i], 5);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.AVRCP_FORWARD)) {
                mParseResultMap.put(keyTypeList[i], 6);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.AVRCP_BACKWARD)) {
                mParseResultMap.put(keyTypeList[i], 7);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.SWITCH_ANC_AND_PASSTHROUGH)) {
                mParseResultMap.put(keyTypeList[i], 10);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.AVRCP_PLAY)) {
                mParseResultMap.put(keyTypeList[i], 8);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.SET_VOICE_RECOGNITION)) {
                mParseResultMap.put(keyTypeList[i], 160);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.PEQ_GROUP_CHANGE)) {
                mParseResultMap.put(keyTypeList[i], 208);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.TRIGGER_SPOTIFY)) {
                mParseResultMap.put(keyTypeList[i], 212);
            }

            if (containKeySetting(keyTypeList[i], KeyActionInfo.TAKE_PHOTO)) {
                mParseResultMap.put(keyTypeList[i], 240);
            }

        }

        // Key types that no record matched are collected first and added afterwards, so the map is
        // never modified while its entry iterator is open.
        List<Byte> nonExistTypeList = new ArrayList<>();

        for (int i = 0; i < keyTypeList.length; i++) {

            Iterator<Map.Entry<Byte, Integer>> itr = mParseResultMap.entrySet().iterator();
            boolean isExist = false;

            while(itr.hasNext())
            {
                Map.Entry<Byte, Integer> entry = itr.next();
                if(entry.getKey() == keyTypeList[i]) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // add default unavailable
                nonExistTypeList.add(keyTypeList[i]);
            }
        }

        for (int i = 0; i < nonExistTypeList.size(); i++) {
            // After this, every key type in keyTypeList has an entry, and 209 marks it
            // unavailable, as in genDefaultResult.
            mParseResultMap.put(nonExistTypeList.get(i), 209);    // means unavailable
        }

    }

    /**
     * Stores the side flags read later by getGestureId, genDefaultResult, parseKeyMap and
     * genKeyStruct; calls made before this use false for both.
     */
    public static void setParam(boolean isRelay, boolean useRightAgent){
        mIsRelay = isRelay;
        mIsAgentRight = useRightAgent;
    }
}
