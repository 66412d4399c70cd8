package com.lorvevel.sdk;

import androidx.annotation.Nullable;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCodecConfig;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioMetadata;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroupBisInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.DeviceType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Device control for this chip: API calls queue a FlowObj on the SDK, and the doXxx handlers read
 * request values from the flow's parameter map by string key and issue the matching manager
 * command.
 */
public class AB1568DeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener, LorvevelMmiListener1568, LorvevelAncListener {
  /**
   * Volatile fields are visible across threads without locking, but read-then-write sequences on
   * them are not atomic.
   */
  public volatile byte statusByte;
  public String logTag4 = "AB1568DeviceControl";
  public LorvevelLogger logger4 = LorvevelLogger.getInstance();
  public volatile boolean mIsRightSide;
  public volatile boolean mIsPartnerExisting;
  public volatile boolean mIsMultiAiUpdated;
  public volatile int multiAiIndex;
  public boolean ancUserTriggerRunning;

  // ANC Settings
  public LorvevelAncSettings ancSettings;

  // Ear Canal Compensation
  public LorvevelEarCanalCompensationInfo earCanalCompensationInfo;

  public LorvevelSDK sdk;
  public LorvevelDevice partnerDevice;
  public LorvevelMmiMgr mmiMgr;
  public LorvevelMmiMgr1568 mmiMgr1568;
  public LorvevelAncMgr ancMgr;

  @Override
  public final void getAutoPlayPauseStatus(@Nullable LorvevelDeviceListener l) {
    logger4.d(logTag4, "function = getAutoPlayPauseStatus");

    FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS,
            LorvevelMessageID.AUTO_PAUSE, l);

    sdk.addFlow(flowObj);
  }

  @Override
  public final void getAncSetting(@Nullable LorvevelDeviceListener l) {
    logger4.d(logTag4, "function = getAncSetting-begin");

    FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, l);

    sdk.addFlow(flowObj);
    logger4.d(logTag4, "function = getAncSetting-end");
  }

  @Override
  public final void getAdvancedPassthroughStatus(@Nullable LorvevelDeviceListener l) {
    FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ADVANCED_PASSTHROUGH_STATUS,
            LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, l);

    sdk.addFlow(flowObj);
  }

  @Override
  public final void getAdaptiveEqDetectionStatus(@Nullable LorvevelDeviceListener l) {

    // No flow is queued and the listener is never called.
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqDetectionRuntimeStatus(@Nullable LorvevelDeviceListener l) {

    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqSuspendUpdateStatus(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqInfo(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAdaptiveEqOutOfEarDetectionStatus(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  @Override
  public final void getAudioFeatureCapability(@Nullable LorvevelDeviceListener l) {
    logger4.e(logTag4, "Not Support");
  }

  public final LorvevelAncMgr getLorvevelAncMgr() {
    return ancMgr;
  }

  public final LorvevelMmiMgr1568 getLorvevelMmiMgr1568() {
    return mmiMgr1568;
  }

  public final void doSetEnvironmentDetectionStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetEnvironmentDetectionStatus-begin");
    int setval = (int) flowObj.getParameter().get("KEY_ENVIRONMENT_DETECTION_STATUS");
    // Only 0 and 1 are acted on; any other value sends nothing and does not cancel the flow.
    if (setval == 0) {
      ancMgr.setEnvironmentDetectionStatus(false);
    } else if (setval == 1) {
      ancMgr.setEnvironmentDetectionStatus(true);
    }
    logger4.d(logTag4, "function = doSetEnvironmentDetectionStatus-end");
  }

  public final void doUpdateAncUserTriggerCoef(FlowObj flowObj) {
    logger4.d(logTag4, "doUpdateAncUserTriggerCoef-begin");

    AncUserTriggerSettings settings = new AncUserTriggerSettings();
    settings.setLeftAncOffset((Integer) flowObj.getParameter().get("LEFT_USER_UNAWARE_THRESHOLD"));
    settings.setRightAncOffset((Integer) flowObj.getParameter().get("RIGHT_USER_UNAWARE_THRESHOLD"));
    settings.setLeftAncData((byte[]) flowObj.getParameter().get("LEFT_USER_TRIGGER_COEF"));
    settings.setRightAncData((byte[]) flowObj.getParameter().get("RIGHT_USER_TRIGGER_COEF"));
    ancMgr.updateAncUserTriggerCoef(mIsPartnerExisting, settings);

    logger4.d(logTag4, "doUpdateAncUserTriggerCoef-end");
  }

  /**
   * Steps run in order: partner check (only when the manager asks for it), library init, parameter
   * file check, then start. Each failure cancels the flow with a message and nothing is sent.
   */
  public final void doStartAncUserTrigger(FlowObj flowObj) {
    logger4.d(logTag4, "doStartAncUserTrigger-begin");

    String input_Path = (String) flowObj.getParameter().get("ANC_USER_TRIGGER_INPUT_PATH");
    String output_Path = (String) flowObj.getParameter().get("ANC_USER_TRIGGER_OUTPUT_PATH");

    if (getLorvevelAncMgr().checkPartnerStatusBeforeAncUserTrigger()) {
      if (!sdk.isPartnerExisting()) {
        String fail_msg = "ANC user trigger init fail, please check partner is connected.";

        logger4.d(logTag4, "StartAncUserTrigger: " + fail_msg);
        cancelFlow(flowObj, fail_msg);
        return;
      }
    }

    boolean isAncInit = AncUserTriggerUtils.init(input_Path, output_Path);

    if (!isAncInit) {
      // The library's error message is read right after init, so it describes this failure.
      String fail_msg = "ANC user trigger init fail, " + AncUserTriggerUtils.gAncUserTriggerErrorMsg;

      logger4.d(logTag4, "StartAncUserTrigger: " + fail_msg);
      cancelFlow(flowObj, fail_msg);
      return;
    }

    int lib_version = AncUserTriggerUtils.getLibVersion();
    logger4.d(logTag4, "lib_version = " + lib_version);

    int check_file_status = AncUserTriggerUtils.checkInputParaFile();
    logger4.d(logTag4, "check_file_status = " + check_file_status);

    // Status 1 means a parameter error and 2 a version error; any other value is treated as
    // success.
    if (check_file_status == 1) {
      String fail_msg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
      cancelFlow(flowObj, fail_msg);
      return;
    }
    else if (check_file_status == 2) {
      String fail_msg = "ANC user trigger init fail, version error in ut_para.txt file.";
      cancelFlow(flowObj, fail_msg);
      return;
    }

    ancMgr.startAncUserTrigger(mIsPartnerExisting, mIsRightSide);

    logger4.d(logTag4, "doStartAncUserTrigger-end");
  }

  /**
   * Reports status only: while the trigger runs it returns STATUS_SUCCESS with content true,
   * otherwise the flow is cancelled.
   */
  public final void doStopAncUserTrigger(FlowObj flowObj) {
    logger4.d(logTag4, "doStopAncUserTrigger-begin");

    LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
    baseMsg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
    if (ancUserTriggerRunning) {
      baseMsg.setMsgContent(true);
      updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
    } else {
      cancelFlow(flowObj, "ANC user trigger isn't running.");
    }

    logger4.d(logTag4, "doStopAncUserTrigger-end");
  }

  public final void doSetLeAudioBroadcastCodeFlow(FlowObj flowObj) {
    logger4.d(logTag4,"doSetLeAudioBroadcastCode-begin");
    byte[] data = (byte[]) flowObj.getParameter().get("KEY_BROADCAST_CODE");

    doSetLeAudioBroadcastCodeCmd(flowObj,data);

    logger4.d(logTag4,"doSetLeAudioBroadcastCode-end");
  }

  public final void doStopLeAudioBisFlow(FlowObj flowObj) {
    logger4.d(logTag4,"doStopLeAudioBis-begin");

    doStopLeAudioBisCmd(flowObj);

    logger4.d(logTag4,"doStopLeAudioBis-end");
  }
  public final void doSetSmartSwitchStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetSmartSwitchStatus-begin");
    int setval = (int) flowObj.getParameter().get("SMART_SWITCH_STATUS");
    // 1 turns game mode off and 2 turns it on; other values send nothing and do not cancel the
    // flow.
    if (setval == 1) {
      mmiMgr.setGameModeState(false);
    } else if (setval == 2) {
      mmiMgr.setGameModeState(true);
    }
    logger4.d(logTag4, "function = doSetSmartSwitchStatus-end");
  }

  /**
   * The index is stored before the partner check, so it keeps the new value even when the flow is
   * cancelled.
   */
  public final void doSetMultiAiStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetMultiAiStatus-begin");

    multiAiIndex = (int) flowObj.getParameter().get("MULTIAI");
    logger4.d(logTag4, "variable = Ai index: " + multiAiIndex);

    // Earbuds need the partner for this change; other device types go ahead without it.
    if (sdk.getDeviceType() == DeviceType.EARBUDS) {
      if (!mIsPartnerExisting) {
        cancelFlow(flowObj, "Partner is not found.");
        logger4.d(logTag4, "error = doSetMultiAiStatus: " + "Partner is not found.");
        logger4.d(logTag4, "function = doSetMultiAiStatus-end");
        return;
      }
    }

    mIsMultiAiUpdated = false;
    mmiMgr.setVaIndex((byte) multiAiIndex, mIsPartnerExisting);

    logger4.d(logTag4, "function = doSetMultiAiStatus-end");
  }

  /**
   * Only the on/off value is taken from the request; other fields of the cached info are kept.
   */
  public final void doSetEarCanalCompensationStatus(FlowObj flowObj) {
    logger4.d(logTag4, "doSetEarCanalCompensationStatus-begin");
    earCanalCompensationInfo.setEarCanalCompensationOnOff(
            ((LorvevelEarCanalCompensationInfo) flowObj.getParameter().get("EAR_CANAL_COMPENSATION_STATUS")).getEarCanalCompensationOnOff());
    ancMgr.getEarCanalCompensationStatus(false);
    logger4.d(logTag4, "doSetEarCanalCompensationStatus-end");
  }

  public final void doSetShareMode(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetShareMode-begin");
    byte setval = (byte) flowObj.getParameter().get("SHARE_MODE_ONOFF");
    mmiMgr1568.setShareMode(setval);
    logger4.d(logTag4, "function = doSetShareMode-end");
  }

  public final void doSetTouchStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetTouchStatus-begin");
    int setval = (int) flowObj.getParameter().get("TOUCH_STATUS");
    // Only 0 and 1 are acted on; other values send nothing.
    if (setval == 0) {
      mmiMgr1568.setTouchStatus(false);
    } else if (setval == 1) {
      mmiMgr1568.setTouchStatus(true);
    }
    logger4.d(logTag4, "function = doSetTouchStatus-end");
  }

  /**
   * Maps API values to findMe arguments. The channel becomes the partner byte: 0 and 3 give 2, 1
   * gives 1, others 0.
   */
  public final void doSetFindMyBuds(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetFindMyBuds-begin");
    int mode = (int) flowObj.getParameter().get("DEVICE_CHANNEL");
    int behavior = (int) flowObj.getParameter().get("BEHAVIOR");
    int agent = 0;
    int partner = 0;
    int behavior2 = 0;
    switch (mode) {
      case 0:
        partner = 2;
        break;
      case 1:
        partner = 1;
        break;
      case 3:
        partner = 2;
        break;
      default:
        partner = 0;
    }

    // Bit 1 of behavior selects agent and bit 0 selects behavior2: 1 gives (0,1), 2 gives (1,0), 3
    // gives (1,1), any other value gives (0,0).
    switch (behavior) {
      case 1:
        agent = 0;
        behavior2 = 1;
        break;
      case 2:
        agent = 1;
        behavior2 = 0;
        break;
      case 3:
        agent = 1;
        behavior2 = 1;
        break;
      default:
        agent = 0;
        behavior2 = 0;
    }

    mmiMgr.findMe((byte) agent, (byte) behavior2, (byte) partner);

    logger4.d(logTag4, "function = doSetFindMyBuds-end");
  }

  public final void doSetSidetoneStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetSidetoneStatus-begin");

    LorvevelSidetoneInfo SidetoneSettings = (LorvevelSidetoneInfo) flowObj.getParameter().get("KEY_SIDETONE_INFO");

    mmiMgr1568.setSidetoneState(SidetoneSettings.isOn());
    mmiMgr1568.setSidetoneLevel(SidetoneSettings.getLevel());
    logger4.d(logTag4, "function = doSetSidetoneStatus-end");
  }

  /**
   * Sends a full key map. Requested gestures are merged with those last read from the device, and
   * read gestures whose ID the request does not list are appended so that they keep their current
   * setting.
   */
  public final void doSetGestureStatus(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetGestureStatus-begin");

    List<LorvevelGestureSettings> lorvevelGestureList = (List<LorvevelGestureSettings>) flowObj.getParameter().get("GESTURELIST");
    logger4.d(logTag4, "state = From API: gesture info: " + getGestureInfoListString(ConvertToGestureInfo(lorvevelGestureList)));
    logger4.d(logTag4, "state = Got Before: gesture info: " + getGestureInfoListString(KeyActionInfo.getGotGestureSetting()));

    KeyActionInfo.setToSetGestureSetting(ConvertToGestureInfo(lorvevelGestureList));
    // Without a partner, the flow proceeds only if every target channel exists on this side.
    if (mIsPartnerExisting || IsSetGestureToExistChannel(KeyActionInfo.getToSetGestureSetting())) {

      for (int i = 0; i < KeyActionInfo.getGotGestureSetting().size(); i++) {
        boolean found = false;

        for (int j = 0; j < lorvevelGestureList.size(); j++) {
          if (lorvevelGestureList.get(j).getGestureId() == ((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(i)).getGestureId()) {
            found = true;
            break;
          }
        }

        if (!found) {
          KeyActionInfo.addToSetGestureSetting((LorvevelGestureInfo) KeyActionInfo.getGotGestureSetting().get(i));
        }
      }
    } else {
      logger4.d(logTag4, "error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
      cancelFlow(flowObj, "SetGestureInfo to partner; but partner does not exist.");

      return;
    }

    logger4.d(logTag4, "state = To set after Combined: gesture info: " + getGestureInfoListString(KeyActionInfo.getToSetGestureSetting()));
    logger4.d(logTag4, "state = mIsPartnerExisting: " + mIsPartnerExisting);

    mmiMgr.setKeyMap(true, mIsPartnerExisting);

    logger4.d(logTag4, "function = doSetGestureStatus-end");
  }

  public final void doSetGameChatMixRatio(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetGameChatMixRatio-begin");
    Integer setval = (Integer) flowObj.getParameter().get("KEY_GAME_CHAT_MIX_RATIO");
    // Accepted range is 0..20 inclusive. A missing parameter throws on unboxing.
    if (setval > 20 || setval < 0) {
      String error = String.format("SetGameChatMixRatio: invalid value = %d.", setval);
      logger4.d(logTag4, "error = " + error);
      cancelFlow(flowObj, error);
      return;
    } else {
      mmiMgr1568.setGameChatMixRatio(setval);
    }

    logger4.d(logTag4, "function = doSetGameChatMixRatio-end");
  }

  public final void doSetGameMicVolume(FlowObj flowObj) {
    logger4.d(logTag4, "function = doSetGameMicVolume-begin");
    Integer setval = (Integer) flowObj.getParameter().get("KEY_GAME_MIC_VOLUME");
    // Accepted range is 0..100 inclusive.
    if (setval > 100 || setval < 0) {
      String error = String.format("SetGameMicVolume: invalid value = %d.", setval);
      logger4.d(logTag4, "error = " + error);
      cancelFlow(flowObj, error);
      return;
    } else {
      mmiMgr1568.setGameMicVolume(setval);
    }

    logger4.d(logTag4, "function = doSetGameMicVolume-end");
  }

  /**
   * Reply layout: scan status at 6, address type at 7, 6 address bytes at 8..13, advertising SID
   * at 14, RSSI at 15, data length at 16 and data from 17. An exception leaves later fields unset.
   */
  public final LorvevelLeAudioBroadcastSource genBisBroadcastSource(byte[] response) {
    LorvevelLeAudioBroadcastSource source = new LorvevelLeAudioBroadcastSource();

    try {
      byte scanStatus = response[6];
      byte addrType = response[7];
      byte[] addr = Arrays.copyOfRange(response, 8, 14);
      // The address bytes are reversed before use, so addrStr lists them in the reverse of reply
      // order.
      reverse(addr);

      source.scanStatus = scanStatus;
      logger4.d(logTag4, "scanStatus= " + source.scanStatus);

      source.addrType = addrType;
      logger4.d(logTag4, "addrType= " + source.addrType);

      source.addr = addr;
      source.addrStr = Converter.byte2HexStr(addr,":");
      logger4.d(logTag4, "addrStr= " + source.addrStr);

      source.advertisingSid = response[14];
      logger4.d(logTag4, "advertisingSid= " + source.advertisingSid);

      source.rssi = response[15];
      logger4.d(logTag4, "rssi= " + source.rssi);

      byte dataLen = response[16];
      logger4.d(logTag4, "data length= " + dataLen);

      if (dataLen > 0) {
        // Copies to the end of the reply, not just dataLen bytes.
        byte[] data = Arrays.copyOfRange(response, 17, response.length);

        logger4.d(logTag4, "data= " + Converter.byte2HexStr(data));

        source.pbpInfo = getPBPInfo(data);
      } else {
        source.pbpInfo = null;
      }
    } catch (Exception e) {
      logger4.e(e);
    }
    return source;
  }

  /**
   * Reads the group from offset 6 (sync status) and 7 (sub-group count), then walks
   * variable-length sub-groups with a running offset. Any exception is logged and the partly
   * filled group is returned. A count or length byte of 0x80 or above is negative as a Java byte:
   * a negative count throws and is caught here, and a negative length skips its block.
   */
  public final LorvevelLeAudioGroup genBisGroup(byte[] response) {
    LorvevelLeAudioGroup group = new LorvevelLeAudioGroup();

    try {
      group.syncStatus = response[6];
      byte subGroupCount = response[7];

      int offset = 8;
      LorvevelLeAudioSubGroup[] subGroups = new LorvevelLeAudioSubGroup[subGroupCount];
      group.subGroups = subGroups;
      for (int i = 0; i < subGroupCount; i++) {
        LorvevelLeAudioSubGroup subGroup = new LorvevelLeAudioSubGroup();
        subGroup.index = response[offset];
        offset += 1;

        // Codec ID is always 5 bytes.
        subGroup.codecId = Arrays.copyOfRange(response, offset, offset + 5);
        offset += 5;

        byte channelCodecDataLen = response[offset];
        offset += 1;
        if (channelCodecDataLen > 0) {
          byte[] channelCodecData = Arrays.copyOfRange(response, offset, offset + channelCodecDataLen);
          offset += channelCodecDataLen;
          subGroup.codecConfig = genBisCodecConfig(channelCodecData);
        }

        // Even when this length is non-zero, only a count byte and the per-BIS entries are
        // consumed; the length itself is not used to advance the offset.
        byte channelDataLen = response[offset];
        offset += 1;
        if (channelDataLen > 0) {
          byte bisInfoCount = response[offset];
          offset += 1;

          LorvevelLeAudioSubGroupBisInfo[] bisInfos = new LorvevelLeAudioSubGroupBisInfo[bisInfoCount];
          subGroup.bisInfos = bisInfos;
          for (int j = 0; j < bisInfoCount; j++) {
            LorvevelLeAudioSubGroupBisInfo bisInfo = new LorvevelLeAudioSubGroupBisInfo();
            bisInfo.index = response[offset];
            offset += 1;

            byte channelDataSpecificByteLen = response[offset];
            offset += 1;
            if (channelDataSpecificByteLen > 0) {
              byte[] channelCodecData = Arrays.copyOfRange(response, offset,
                      offset + channelDataSpecificByteLen);
              offset += channelDataSpecificByteLen;
              bisInfo.channelCodecData = channelCodecData;
            }
            bisInfos[j] = bisInfo;
          }
        }
        subGroups[i] = subGroup;
      }
    } catch (Exception e) {
      logger4.e(e);
    }
    return group;
  }

  /**
   * Walks length/type/value entries whose value size is fixed by type: 1 byte for types 1 and 2, 2
   * bytes for type 4. An unknown type ends the loop and leaves the remaining fields at their
   * defaults.
   */
  public final LorvevelCodecConfig genBisCodecConfig(byte[] codecConfig) {
    LorvevelCodecConfig config = new LorvevelCodecConfig();

    int index = 0;
    byte tmpLength = codecConfig[index];
    byte tmpType = codecConfig[index + 1];
    index += 2;
    while (index < codecConfig.length) {
      byte[] val = null;
      switch (tmpType) {
        case 1: { // sampling rate
          val = Arrays.copyOfRange(codecConfig, index, index + 1);
          index = index + 1;
          config.samplingRate = val[0];
          break;
        }
        case 2: { // frame duration
          val = Arrays.copyOfRange(codecConfig, index, index + 1);
          index = index + 1;
          config.frameDuration = val[0];
          break;
        }
        case 4: { // frame size
          val = Arrays.copyOfRange(codecConfig, index, index + 2);
          index = index + 2;
          // The second byte is passed first, so bytes 0x28 0x00 build the value from 0x00 and 0x28
          // in that order.
          int frameSize = Converter.bytesToU16(val[1], val[0]);
          config.frameSize = frameSize;
          break;
        }

        default:
          index += codecConfig.length;
      }

      if (val != null) {
        if (index < codecConfig.length) {
          tmpLength = codecConfig[index];
          tmpType = codecConfig[index + 1];
          index += 2;
        }
      }
    }
    return config;
  }

  /**
   * Parses a metadata reply: byte 7 is an unsigned row count and rows start at offset 8, each as a
   * sub-group index byte, an unsigned row length byte, then that many LTV bytes. A short reply
   * never throws; it yields fewer rows, and a reply of 7 bytes or less yields an empty array.
   */
  public final LorvevelLeAudioMetadata[] genMetadata(byte[] response) {
    int rowCount = response.length > 7 ? (response[7] & 0xFF) : 0;
    LorvevelLeAudioMetadata[] metadata = new LorvevelLeAudioMetadata[rowCount];

    int offset = 8;
    for (int i = 0; i < rowCount; i++) {
      if (offset + 2 > response.length) {
        // Too few bytes remain for a row header, so only the rows already built are returned.
        return Arrays.copyOf(metadata, i);
      }
      byte subGroupIndex = response[offset];
      int rowLen = response[offset + 1] & 0xFF;
      offset += 2;
      HashMap<Integer, byte[]> ltv = new HashMap<>();
      if (rowLen > 0) {
        int rowEnd = Math.min(offset + rowLen, response.length);
        byte[] rowLtv = Arrays.copyOfRange(response, offset, rowEnd);
        offset = rowEnd;
        int j = 0;
        while (j + 1 < rowLtv.length) {
          int l = rowLtv[j] & 0xFF;
          byte t = rowLtv[j + 1];
          j += 2;

          // the length byte counts the type byte as well
          if (l < 1) {
            break;
          }
          // Clamped to the row end, so a length that overruns the row yields a shorter value
          // instead of an exception.
          int vEnd = Math.min(j + l - 1, rowLtv.length);
          byte[] v = Arrays.copyOfRange(rowLtv, j, vEnd);
          j = vEnd;

          // A repeated type in one row overwrites the earlier value.
          ltv.put((int) t, v);
          logger4.d(logTag4, "L= " + l);
          logger4.d(logTag4, "T= " + Converter.byte2HexStr(t));
          logger4.d(logTag4, "V= " + Converter.byte2HexStr(v));
        }
      }

      LorvevelLeAudioMetadata air_LeAudioMetadata = new LorvevelLeAudioMetadata(subGroupIndex, ltv);
      metadata[i] = air_LeAudioMetadata;
    }
    return metadata;
  }

  /**
   * Builds a 12-byte record: [0] filter-enabled flag, [1] low 8 bits of the filter, [2..3] always
   * 0, [4..5] and [6..7] gains as shorts scaled by 100, [8..11] ANC mode.
   */
  public final byte[] generateWriteBackAncData() {
    byte[] data = new byte[12];
    int passFBerrorFilterValue = ancSettings.getAncPassthruFilter();
    double passFBerrorGainValue = ancSettings.getAncGain();
    double passFBerrorPtGainValue = ancSettings.getPassthruGain();
    int ancMode = ancSettings.getAncMode();

    if (passFBerrorFilterValue != 0) {
      data[0] = (byte) 1;
    } else {
      data[0] = (byte) 0;
    }
    data[1] = (byte) passFBerrorFilterValue;
    byte[] bytes_temp;
    // Scaling truncates toward zero and wraps outside the short range: 1.5 gives 150, -0.255 gives
    // -25.
    bytes_temp = Converter.shortToBytes((short) (passFBerrorGainValue * 100));
    data[4] = bytes_temp[0];
    data[5] = bytes_temp[1];
    bytes_temp = Converter.shortToBytes((short) (passFBerrorPtGainValue * 100));
    data[6] = bytes_temp[0];
    data[7] = bytes_temp[1];
    bytes_temp = Converter.intToByteArray(ancMode);
    data[8] = bytes_temp[0];
    data[9] = bytes_temp[1];
    data[10] = bytes_temp[2];
    data[11] = bytes_temp[3];
    return data;
  }
}
