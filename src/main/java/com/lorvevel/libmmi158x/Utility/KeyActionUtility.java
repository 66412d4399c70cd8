/*
 * Translates between per-gesture button settings and a packed key-action structure, in both
 * directions. Generation picks the gestures whose id parity matches the current side, turns each
 * action id into one or more KeyActionInfo entries, joins their ToString texts, and converts the
 * result to bytes with Converter.hexStrToBytes. Parsing goes the other way: the key map is split
 * into KeyActionInfo entries, known event codes and code combinations are matched per key type,
 * and each key type becomes a gesture with an action id. All of this runs on static state, so
 * setParam should be called before either direction, because both derive gesture ids from its two
 * flags.
 */
package com.lorvevel.libmmi158x.Utility;

import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stateless API over static fields: every public method reads or rewrites the same shared lists,
 * map and flags, so results depend on the most recent setParam and parseKeyMap calls.
 */
public class KeyActionUtility {
    /**
     * Entries parsed from the last key map; parseKeyMap replaces it and containKeySetting scans
     * it.
     */
    private static List<KeyActionInfo> mResultList = new ArrayList<KeyActionInfo>();
    /**
     * Key type to action id found by the last parse; parseKeyStruct clears and refills it on each
     * call, so it only holds the latest result.
     */
    private static HashMap<Byte, Integer> mParseResultMap = new HashMap<Byte, Integer>();
    /**
     * When true, the side used for gesture ids and gesture filtering is flipped, as getGestureId
     * and the parity tests in both generators show.
     */
    private static boolean mIsRelay = false;
    /**
     * Side flag: with mIsRelay false, true selects the even gesture ids (2, 4, ... 12) and false
     * selects the odd ones.
     */
    private static boolean mIsAgentRight = false;
    /**
     * Set by getGeneralKeyStruct for action ids 162, 163 and 164, and reset only at the start of
     * genKeyStruct, so its value after genPeerKeyStruct still reflects the last genKeyStruct run.
     */
    private static boolean is_contain_gsound = false;
    /**
     * True: KeySetting resultList contains setting action
     * False: KeySetting resultList doesn't contains setting action */
    private static boolean containKeySetting(byte keyType, short keyEvent) {
        // A null or empty parse result can match nothing, so every lookup reports false and
        // parseKeyStruct falls back to 209 for every key type.
        if (mResultList == null || mResultList.size() == 0) {
            return false;
        }

        // Linear scan that needs both key type and event code to match on the same entry; stops at
        // the first hit, so duplicates make no difference.
        for (int i = 0; i < mResultList.size(); i++) {
            if (mResultList.get(i).keyType == keyType &&
                    mResultList.get(i).keyEvent == keyEvent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one gesture per supported key type, each with action 209, which getGeneralKeyStruct
     * turns into no entries. Ids come from getGestureId, so they follow the current side: with
     * mIsAgentRight true and mIsRelay false the ids are 2, 4, 6, 8, 10 and 12.
     */
    public static List<LorvevelGestureInfo> genDefaultResult() {
        List<LorvevelGestureInfo> defaultString = new ArrayList<LorvevelGestureInfo>();
        // The same six key types, in the same order, that parseKeyStruct uses, so default and
        // parsed results cover the same gestures.
        byte[] keyType = {
            KeyActionInfo.SHORT_CLICK,
            KeyActionInfo.DOUBLE_CLICK,
            KeyActionInfo.LONG_PRESS_2,
            KeyActionInfo.TRIPLE_CLICK,
            KeyActionInfo.DLONG,
            KeyActionInfo.LONG_PRESS_RELEASE_1};

        for (int i = 0; i < keyType.length; i++) {
            defaultString.add(new LorvevelGestureInfo(getGestureId(keyType[i]), 209));
        }
        return defaultString;
    }

    /**
     * Packs the gestures of the own side into bytes. Example: not relay, agent right, gestures (2,
     * action 1) and (3, action 1): only id 2 has even parity, so the result is the single
     * SHORT_CLICK entry with code 0x000a.
     */
    public static byte[] genKeyStruct(List<LorvevelGestureInfo> gestureInfos) {
        String structString = "";
        // Cleared here so that only actions in this call can trigger the extra pair appended after
        // the loop.
        is_contain_gsound = false;

        for (int i = 0; i < gestureInfos.size(); i++) {
            LorvevelGestureInfo info = gestureInfos.get(i);
            // Without relay, right keeps even ids and left keeps odd ids; with relay the choice
            // flips. Either way the kept parity matches the one getGestureId produces. Because
            // Java's % keeps the sign, a negative id such as -1 gives -1 and passes neither test,
            // so it is dropped on both sides.
            if (!mIsRelay) {
                if ((mIsAgentRight && info.getGestureId() % 2 == 0)
                        || (!mIsAgentRight && info.getGestureId() % 2 == 1)) {
                    structString += getGeneralKeyStruct(
                            info.getGestureId(),
                            info.getActionId());
                }
            } else {
                // Relay case: the parity test is inverted, matching the flipped side in
                // getGestureId.
                if ((!mIsAgentRight && info.getGestureId() % 2 == 0)
                        || (mIsAgentRight && info.getGestureId() % 2 == 1)) {
                    structString += getGeneralKeyStruct(
                            info.getGestureId(),
                            info.getActionId());
                }
            }
        }
        // GSound actions need an extra press/release pair
        if(is_contain_gsound)
        {
            // Appended once after all gestures, however many of them used actions 162 to 164, so
            // the pair never repeats.
            structString += new KeyActionInfo(KeyActionInfo.PRESS, (short) 0x0100).ToString();
            structString += new KeyActionInfo(KeyActionInfo.RELEASE, (short) 0x0101).ToString();
        }
        // When nothing was kept, or every kept action produced an empty string (for example action
        // 209), a single NONE entry is sent instead of an empty structure.
        if (structString.isEmpty()) {
            structString += new KeyActionInfo(KeyActionInfo.NONE, (short) 0x0000, 0).ToString();
        }

        // The concatenated ToString texts of all entries become the returned byte array.
        return Converter.hexStrToBytes(structString);
    }

    /**
     * Same packing as genKeyStruct but for the other side: it keeps the opposite parity in both
     * the relay and non-relay cases. It neither resets nor reads is_contain_gsound, so no extra
     * press/release pair is ever appended here.
     */
    public static byte[] genPeerKeyStruct(List<LorvevelGestureInfo> gestureInfos) {
        String structString = "";

        for (int i = 0; i < gestureInfos.size(); i++) {
            LorvevelGestureInfo info = gestureInfos.get(i);
            // Without relay, left keeps even ids and right keeps odd ids, the reverse of
            // genKeyStruct. Ids that are negative pass neither test.
            if (!mIsRelay) {
                if ((!mIsAgentRight && info.getGestureId() % 2 == 0)
                        || (mIsAgentRight && info.getGestureId() % 2 == 1)) {
                    structString += getGeneralKeyStruct(
                            info.getGestureId(),
                            info.getActionId());
                }
            } else {
                if ((mIsAgentRight && info.getGestureId() % 2 == 0)
                        || (!mIsAgentRight && info.getGestureId() % 2 == 1)) {
                    structString += getGeneralKeyStruct(
                            info.getGestureId(),
                            info.getActionId());
                }
            }
        }

        // Fallback for an empty result; here the NONE entry is built with the two-argument
        // constructor.
        if (structString.isEmpty()) {
            structString += new KeyActionInfo(KeyActionInfo.NONE, (short) 0x0000).ToString();
        }

        return Converter.hexStrToBytes(structString);
    }

    // Maps an action id to the key event struct(s) for the gesture's key type
    private static String getGeneralKeyStruct(int gestureId, int actionId) {
        String struct = "";
        // Gesture ids outside 1 to 12 give keyType -1, which is still passed into each entry built
        // below.
        byte keyType = getKeyType(gestureId);
        switch (actionId) {
            //standard:
            case 0:
                // Single-entry actions: one entry on the gesture's own key type whose code depends
                // only on the action id, for example action 6 gives code 0x005a.
                return struct += new KeyActionInfo(keyType, (short) 0x0000).ToString();
            case 1:
                return struct += new KeyActionInfo(keyType, (short) 0x000a).ToString();
            case 2:
                return struct += new KeyActionInfo(keyType, (short) 0x000b).ToString();
            case 3:
                return struct += new KeyActionInfo(keyType, (short) 0x0091).ToString();
            case 5:
                return struct += new KeyActionInfo(keyType, (short) 0x0090).ToString();
            case 6:
                return struct += new KeyActionInfo(keyType, (short) 0x005a).ToString();
            case 7:
                return struct += new KeyActionInfo(keyType, (short) 0x005b).ToString();
            // Action 8 emits two entries on the same key type; parseKeyStruct only reports 8 when
            // both codes are present.
            case 8:
                struct += new KeyActionInfo(keyType, (short) 0x0053).ToString();
                struct += new KeyActionInfo(keyType, (short) 0x0055).ToString();
                return struct;
            case 10:
                return struct += new KeyActionInfo(keyType, (short) 0x0092).ToString();
            //specific:
            case 162:
                // Setting the flag here is what makes genKeyStruct append the trailing
                // press/release pair.
                is_contain_gsound = true;
                return struct += new KeyActionInfo(keyType, (short) 0x0104).ToString();
            case 163:
                is_contain_gsound = true;
                return struct += new KeyActionInfo(keyType, (short) 0x0102).ToString();
            case 164:
                is_contain_gsound = true;
                // On LONG_PRESS_2 the action is split across LONG_PRESS_1 (code 0x0103) and
                // LONG_PRESS_3 (code 0x0000). parseKeyStruct looks for exactly this pair when it
                // reports 164 for LONG_PRESS_2.
                if(keyType == KeyActionInfo.LONG_PRESS_2)
                {
                    String action_begin = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short)0x0103).ToString();
                    String action_end = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short)0x0000).ToString();
                    return struct += action_begin + action_end;
                }
                else {
                    return struct += new KeyActionInfo(keyType, (short) 0x0103).ToString();
                }
            case 160:
                struct += new KeyActionInfo(keyType, (short) 0x0020).ToString();
                return struct;
            case 208:
                return struct += new KeyActionInfo(keyType, (short) 0x0113).ToString();
            case 210:
                return struct += new KeyActionInfo(keyType, (short) 0x0130).ToString();
            case 211:
                return struct += new KeyActionInfo(keyType, (short) 0x0131).ToString();
            case 212:
                return struct += new KeyActionInfo(keyType, (short) 0x014a).ToString();
            case 161:
                // Actions 161 to 170 need several entries and are defined only for LONG_PRESS_2
                // (gesture ids 5 and 6) and DLONG (ids 9 and 10). Example, action 161 on gesture
                // 5: the entries are LONG_PRESS_RELEASE_2 with 0x0021, LONG_PRESS_2 with 0x0022
                // and LONG_PRESS_3 with 0x0018.
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x0021).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 0x0022).ToString();
               String action_3 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0x0018).ToString();
                    return struct += action_1 + action_2 + action_3;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x0021).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x0022).ToString();
                    return struct += action_1 + action_2;
                }
                // Any other key type leaves the switch and reaches the final empty return, so that
                // gesture adds nothing to the structure.
                break;
            case 165:
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x0105).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 0x0106).ToString();
                    String action_3 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0x0018).ToString();
                    return struct += action_1 + action_2 + action_3;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x0105).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x0106).ToString();
                    return struct += action_1 + action_2;
                }
                break;
            // Unlike 161, 165, 167 and 169, this shape puts the code on LONG_PRESS_1, the paired
            // code on RELEASE and ends with LONG_PRESS_3 code 0x0000; for DLONG the press entry
            // comes before the release.
            case 166:
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 0x011a).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.RELEASE, (short) 0x011b).ToString();
                    String action_3 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0x0000).ToString();
                    return struct += action_1 + action_2 + action_3;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x011a).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x011b).ToString();
                    return struct += action_1 + action_2;
                }
                break;
            case 167:
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x0120).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 0x0121).ToString();
               String action_3 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0x0018).ToString();
                    return struct += action_1 + action_2 + action_3;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x0120).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x0121).ToString();
                    return struct += action_1 + action_2;
                }
                break;
            case 168:
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 0x0123).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.RELEASE, (short) 0x0124).ToString();
                    String action_3 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0x0000).ToString();
                    return struct += action_1 + action_2 + action_3;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x0123).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x0124).ToString();
                    return struct += action_1 + action_2;
                }
                break;
            // Action 170 on LONG_PRESS_2 has only two entries and no trailing LONG_PRESS_3 entry.
            case 170:
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 0x0115).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.RELEASE, (short) 0x0116).ToString();
                    return struct += action_1 + action_2;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x0115).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x0116).ToString();
                    return struct += action_1 + action_2;
                }
                break;
            case 169:
                if (keyType == KeyActionInfo.LONG_PRESS_2) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x010f).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 0x0110).ToString();
                    String action_3 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0x0018).ToString();
                    return struct += action_1 + action_2 + action_3;
                } else if (keyType == KeyActionInfo.DLONG) {
                    String action_1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 0x010f).ToString();
                    String action_2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 0x0110).ToString();
                    return struct += action_1 + action_2;
                }
                break;
            case 240:
                return struct += new KeyActionInfo(keyType, (short) 0xf001).ToString();
            // Unknown action ids, including 209, produce nothing; if every gesture does this, the
            // generators fall back to a NONE entry.
            default:
                return "";
        }
        // Reached only by the break of a multi-entry action on an unsupported key type.
        return "";
    }

    /**
     * Inverse of getKeyType, with the side added: odd id for the left side and even for the right.
     * For example DOUBLE_CLICK gives 3 on the left and 4 on the right. Key types not listed give
     * -1.
     */
    private static int getGestureId(byte keyType) {
        int gestureId = -1;

        // Relay flips the side, so with mIsAgentRight true and mIsRelay true SHORT_CLICK maps to
        // 1, not 2.
        boolean rightAgent = mIsAgentRight;
        if (mIsRelay) {
            rightAgent = !rightAgent;
        }

        if (keyType == KeyActionInfo.SHORT_CLICK) {
            gestureId = rightAgent ? 2 : 1;
        } else if (keyType == KeyActionInfo.DOUBLE_CLICK) {
            gestureId = rightAgent ? 4 : 3;
        } else if (keyType == KeyActionInfo.LONG_PRESS_1 || keyType == KeyActionInfo.LONG_PRESS_2) {
            gestureId = rightAgent ? 6 : 5;
        } else if (keyType == KeyActionInfo.TRIPLE_CLICK) {
            gestureId = rightAgent ? 8 : 7;
        } else if (keyType == KeyActionInfo.DLONG) {
            gestureId = rightAgent ? 10 : 9;
        } else if (keyType == KeyActionInfo.LONG_PRESS_RELEASE_1) {
            gestureId = rightAgent ? 12 : 11;
        }

        return gestureId;
    }

    /**
     * Drops the side: each odd/even pair maps to one key type, for example 7 and 8 both give
     * TRIPLE_CLICK.
     */
    private static byte getKeyType(int gestureId) {
        // Stays -1 for any id outside 1 to 12, since the switch has no default.
        byte keyType = -1;

        switch (gestureId) {
            case 1:
            case 2:
                keyType = KeyActionInfo.SHORT_CLICK;
                break;
            case 3:
            case 4:
                keyType = KeyActionInfo.DOUBLE_CLICK;
                break;
            case 5:
            case 6:
                keyType = KeyActionInfo.LONG_PRESS_2;
                break;
            case 7:
            case 8:
                keyType = KeyActionInfo.TRIPLE_CLICK;
                break;
            case 9:
            case 10:
                keyType = KeyActionInfo.DLONG;
                break;
            case 11:
            case 12:
                keyType = KeyActionInfo.LONG_PRESS_RELEASE_1;
                break;
        }

        return keyType;
    }

    /**
     * Parses a key map string into one gesture per key type. Ids depend on the current setParam
     * flags, and because entries come from HashMap iteration the list order is not fixed. A null
     * keyMap throws at toUpperCase.
     */
    public static List<LorvevelGestureInfo> parseKeyMap(String keyMap) {
        List<LorvevelGestureInfo> gestureList = new ArrayList<LorvevelGestureInfo>();
        // Uppercased first so that ToStruct receives the same hex letter case regardless of input.
        // The parsed list then replaces the shared mResultList that containKeySetting reads.
        mResultList = KeyActionInfo.ToStruct(keyMap.toUpperCase());

        // Must run after mResultList is replaced, because it reads that list and rewrites
        // mParseResultMap.
        parseKeyStruct();
         if (mParseResultMap!=null && mParseResultMap.size() != 0) {
            // parseKeyStruct gives each of the six key types a value, so the loop always produces
            // gestures for them, with getGestureId choosing the side-specific id.
            for(HashMap.Entry<Byte, Integer> entry : mParseResultMap.entrySet()) {
                gestureList.add(
                        new LorvevelGestureInfo(
                                getGestureId(entry.getKey()),
                                entry.getValue()));
            }
        }
        return gestureList;
    }

    /**
     * Derives one action id per key type from mResultList. Within the loop, later checks overwrite
     * earlier ones through put. For example, if SHORT_CLICK has both 0x0000 and 0x000a, it ends as
     * 1, not 0. The multi-entry checks after the loop then override LONG_PRESS_2 and DLONG.
     */
    private static void parseKeyStruct() {
        if (mParseResultMap == null) {
            mParseResultMap = new HashMap<Byte, Integer>();
        }
        // Clearing prevents results of a previous key map from leaking into this parse.
        mParseResultMap.clear();

        byte[] keyType = {
                KeyActionInfo.SHORT_CLICK,
                KeyActionInfo.DOUBLE_CLICK,
                KeyActionInfo.LONG_PRESS_2,
                KeyActionInfo.TRIPLE_CLICK,
                KeyActionInfo.DLONG,
                KeyActionInfo.LONG_PRESS_RELEASE_1};

        // Only single-code actions and action 8 are checked per key type here; the codes of
        // multi-entry actions are matched separately below.
        for (int i = 0; i < keyType.length; i++) {
            if (containKeySetting(keyType[i], (short) 0x0000)) {
                mParseResultMap.put(keyType[i], 0);
            }

            if (containKeySetting(keyType[i], (short) 0x000a)) {
                mParseResultMap.put(keyType[i], 1);
            }

            if (containKeySetting(keyType[i], (short) 0x000b)) {
                mParseResultMap.put(keyType[i], 2);
            }

            if (containKeySetting(keyType[i], (short) 0x0091)) {
                mParseResultMap.put(keyType[i], 3);
            }

            if (containKeySetting(keyType[i], (short) 0x0090)) {
                mParseResultMap.put(keyType[i], 5);
            }

            if (containKeySetting(keyType[i], (short) 0x005A)) {
                mParseResultMap.put(keyType[i], 6);
            }

            if (containKeySetting(keyType[i], (short) 0x005B)) {
                mParseResultMap.put(keyType[i], 7);
            }

            // Both codes must appear on this key type, mirroring the two entries genKeyStruct
            // writes for action 8.
            if (containKeySetting(keyType[i], (short) 0x0053)
                    && containKeySetting(keyType[i], (short) 0x0055)) {
                mParseResultMap.put(keyType[i], 8);
            }

            if (containKeySetting(keyType[i], (short) 0x0092)) {
                mParseResultMap.put(keyType[i], 10);
            }

            if (containKeySetting(keyType[i], (short) 0x0020)) {
                mParseResultMap.put(keyType[i], 160);
            }

            if (containKeySetting(keyType[i], (short) 0x0113)) {
                mParseResultMap.put(keyType[i], 208);
            }

            if (containKeySetting(keyType[i], (short) 0x0130)) {
                mParseResultMap.put(keyType[i], 210);
            }

            if (containKeySetting(keyType[i], (short) 0x0131)) {
                mParseResultMap.put(keyType[i], 211);
            }

            if (containKeySetting(keyType[i], (short) 0xf001)) {
                mParseResultMap.put(keyType[i], 240);
            }

            if (containKeySetting(keyType[i], (short) 0x014a)) {
                mParseResultMap.put(keyType[i], 212);
            }

            if (containKeySetting(keyType[i], (short) 0x0104)) {
                mParseResultMap.put(keyType[i], 162);
            }
            if (containKeySetting(keyType[i], (short) 0x0102)) {
                mParseResultMap.put(keyType[i], 163);
            }

        }

        // Each combination is checked against the whole list, by key type and code, and its result
        // is written to LONG_PRESS_2 or DLONG. It overwrites any single-code result found for that
        // key type in the loop above.
        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x0021)
                && containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 0x0022)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0018)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 161);
        }

        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x0021)
                && containKeySetting(KeyActionInfo.DLONG, (short) 0x0022)){
            mParseResultMap.put(KeyActionInfo.DLONG, 161);
        }

        // Matches the LONG_PRESS_1/LONG_PRESS_3 pair that action 164 writes for LONG_PRESS_2. The
        // DLONG form below needs only one entry, because generation wrote a single entry for it.
        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 0x0103)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0000)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 164);
        }

        if (containKeySetting(KeyActionInfo.DLONG, (short) 0x0103)){
            mParseResultMap.put(KeyActionInfo.DLONG, 164);
        }

        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x0105)
                && containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 0x0106)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0018)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 165);
        }

        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x0105)
                && containKeySetting(KeyActionInfo.DLONG, (short) 0x0106)){
            mParseResultMap.put(KeyActionInfo.DLONG, 165);
        }

        // Like 164, this requires LONG_PRESS_3 with code 0x0000. When entries for both 164 and 166
        // are present, the later check wins and LONG_PRESS_2 ends as 166.
        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 0x011a)
                && containKeySetting(KeyActionInfo.RELEASE, (short) 0x011b)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0000)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 166);
        }

        if (containKeySetting(KeyActionInfo.DLONG, (short) 0x011a)
                && containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x011b)){
            mParseResultMap.put(KeyActionInfo.DLONG, 166);
        }

        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x0120)
                && containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 0x0121)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0018)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 167);
        }

        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x0120)
                && containKeySetting(KeyActionInfo.DLONG, (short) 0x0121)){
            mParseResultMap.put(KeyActionInfo.DLONG, 167);
        }

        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 0x0123)
                && containKeySetting(KeyActionInfo.RELEASE, (short) 0x0124)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0000)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 168);
        }

        if (containKeySetting(KeyActionInfo.DLONG, (short) 0x0123)
                && containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x0124)){
            mParseResultMap.put(KeyActionInfo.DLONG, 168);
        }

        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 0x010f)
                && containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 0x0110)
                && containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0x0018)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 169);
        }

        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x010f)
                && containKeySetting(KeyActionInfo.DLONG, (short) 0x0110)){
            mParseResultMap.put(KeyActionInfo.DLONG, 169);
        }

        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 0x0115)
                && containKeySetting(KeyActionInfo.RELEASE, (short) 0x0116)){
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 170);
        }

        if (containKeySetting(KeyActionInfo.DLONG, (short) 0x0115)
                && containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 0x0116)){
            mParseResultMap.put(KeyActionInfo.DLONG, 170);
        }

        // Key types without a recognized setting fall back to action 209
        List<Byte> emptyKeyType = new ArrayList<Byte>();
        // Finds key types that no check matched. The Byte key is unboxed, so == compares values,
        // not references.
        for (int i = 0; i < keyType.length; i++) {
            boolean haveIt = false;
            for(HashMap.Entry<Byte, Integer> entry : mParseResultMap.entrySet()) {
                if (entry.getKey() == keyType[i]) {
                    haveIt = true;
                    break;
                }
            }

            if (!haveIt) {
                emptyKeyType.add(keyType[i]);
            }
        }

        // Filled after the scan rather than inside the entry loop, so the map is not modified
        // while it is being iterated.
        for (int i = 0; i < emptyKeyType.size(); i++) {
            mParseResultMap.put(emptyKeyType.get(i), 209);
        }
    }

    /**
     * Sets the side and relay flags that getGestureId and both generators read; it has to be
     * called before generating or parsing to get ids and filtering for the intended side.
     */
    public static void setParam(boolean isRelay, boolean isAgentRight) {
        mIsRelay = isRelay;
        mIsAgentRight = isAgentRight;
    }
}
