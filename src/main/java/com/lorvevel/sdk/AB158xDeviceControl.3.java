package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.stage.MmiStage;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelConversationDenoisingSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcLevelSetting;
import com.lorvevel.sdk.api.message.LorvevelDlhcDrcSwitchSetting;
import com.lorvevel.sdk.api.message.LorvevelGroupChatContextInfoEncryptedData;
import com.lorvevel.sdk.api.message.LorvevelGroupChatVolumeSetting;
import com.lorvevel.sdk.api.message.LorvevelLeAudioBroadcastSource;
import com.lorvevel.sdk.api.message.LorvevelLeAudioSubGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds MMI stages for 158x devices, sends them through mmiMgr2 and turns each completion into a
 * flow result. Every completion catches its own exceptions and passes the message, which can be
 * null, to handleFlowError.
 */
public class AB158xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl,
        LorvevelMmiListener,
        LorvevelMmiListener1568,
        LorvevelMmiListener158x,
        LorvevelAncListener {

    public LorvevelLogger logger5 = LorvevelLogger.getInstance();
    public boolean stateFlag;
    public LorvevelConnector connector;
    public LorvevelMmiMgr158x mmiMgr2;

    /**
     * Codes sent as config_type for the hearing compensation get and set commands; the gap between
     * 0x03 and 0x07 comes from the values as listed.
     */
    public enum ConfigType {
        DLHC_SWITCH         (0x01, "DLHC_SWITCH"),
        DLHC_DRC_SWITCH     (0x02, "DLHC_DRC_SWITCH"),
        DLHC_DRC_LEVEL      (0x03, "DLHC_DRC_LEVEL"),
        DLHC_LEVEL_MAXCOUNT (0x07, "DLHC_LEVEL_MAXCOUNT"),
        ;
        private int mValue;
        private String mName;

        ConfigType(int value, String name) {
            mValue = value;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    };

    private void doGetConversationDenoisingSettingCmd(FlowObj obj) {
        // Each command takes the context from the linker, so connector and its linker must be set
        // before any command runs.
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "DSP_REALTIME_AMBIENT_CTRL");

        // Fixed request that asks for the denoising state; only actionID differs from zero besides
        // the event and type.
        int eventID = 0x10;
        byte featureType = 0x03;
        byte subMode = 0x00;
        byte actionID = 11;
        int detectorID = 0x00;
        short actionLevel = 0x00;
        byte tapParamID = 0x00;
        stage.setRequestUInt32("ambient_event", eventID);
        stage.setRequestUInt8("ambient_type", featureType);
        stage.setRequestUInt8("scenario_submode", subMode);
        stage.setRequestUInt8("scenario_event", actionID);
        stage.setRequestUInt32("value", detectorID);
        stage.setRequestUInt16("param1", actionLevel);
        stage.setRequestUInt8("param2", tapParamID);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 // Expects at least four bytes: enable flag, level, user, scene. A shorter array
                 // throws inside the try and is reported through handleFlowError.
                 byte[] responseArray = state.getResponseArray("dsp_realtime_ambient_ctrl_dynamic_resp");
                 // Only the value 1 counts as enabled; any other byte, including 2, reads as off.
                 boolean isEnable = responseArray[0] == 1;
                 byte level = responseArray[1];
                 byte user = responseArray[2];
                 byte scene = responseArray[3];
                 LorvevelConversationDenoisingSetting setting = new LorvevelConversationDenoisingSetting(
                         isEnable,
                         level,
                         user,
                         scene);
                 performResult(obj, resultCode, setting );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        // The completion runs only after sendCmd; results depend on resultCode as well as on the
        // parsed response.
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Filled by doGetDlHearingCompensationDrcLevelMaxCountCmd and read by
     * doGetDlHearingCompensationDrcLevelSettingCmd, so the max-count query must finish before the
     * level query, or the reported max count is the initial 0.
     */
    public int dlhcMaxCount = 0;

    private void doGetDlHearingCompensationDrcLevelMaxCountCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_LEVEL_MAXCOUNT.getValue();
        // All ConfigType values fit in 16 bits, so the short cast loses nothing.
        stage.setRequestUInt16("config_type", (short) configType);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] data = state.getResponseArray("data");
                 // data[0] is a signed byte widened to int, so a count of 0x80 or more reads as
                 // negative, e.g. 0xC8 gives -56.
                 int maxCount = data[0];
                 // Only stores the count for the later DRC level read and reports nothing on
                 // success; only a failure reaches the flow, through handleFlowError.
                 dlhcMaxCount = maxCount;
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    private void doGetDlHearingCompensationDrcLevelSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_LEVEL.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] data = state.getResponseArray("data");
                 // Left first, right second in the two-byte payload; the setter writes the same
                 // order.
                 byte left = data[0];
                 byte right = data[1];

                 LorvevelDlhcDrcLevelSetting result = new LorvevelDlhcDrcLevelSetting(left, right);
                 // Uses whatever the last max-count query stored, 0 if none has completed yet.
                 result.setMaxCount(dlhcMaxCount);
                 performResult(obj, resultCode, result );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    private void doSetDlHearingCompensationDrcLevelSettingCmd(FlowObj obj, LorvevelDlhcDrcLevelSetting setting) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "SET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_LEVEL.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        byte[] configData = new byte[2];
        // The cast keeps only the low 8 bits, so an index of 300 is sent as 44 and 255 as -1,
        // which the device receives as 0xFF.
        configData[0] = (byte) setting.getLeftIndex();
        configData[1] = (byte) setting.getRightIndex();
        stage.setRequestArray("data", configData);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, setting );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    private void doGetDlHearingCompensationDrcSwitchSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_SWITCH.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] data = state.getResponseArray("data");
                 byte left = data[0];
                 byte right = data[1];

                 LorvevelDlhcDrcSwitchSetting result = new LorvevelDlhcDrcSwitchSetting(left, right);
                 performResult(obj, resultCode, result );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    private void doSetDlHearingCompensationDrcSwitchSettingCmd(FlowObj obj, LorvevelDlhcDrcSwitchSetting setting) {
        Context ctx = connector.getLorvevelLinker().getContext();

        MmiStage stage = new MmiStage(mmiMgr2, ctx, "SET_DL_HEARING_COMPENSATION");

        int configType = ConfigType.DLHC_DRC_SWITCH.getValue();
        stage.setRequestUInt16("config_type", (short) configType);

        byte[] configData = new byte[2];
        // Same 8-bit truncation as the level setter; only the low byte of each on/off value is
        // sent.
        configData[0] = (byte) setting.getLeftOnOff();
        configData[1] = (byte) setting.getRightOnOff();
        stage.setRequestArray("data", configData);

        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, setting );
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });

        mmiMgr2.sendCmd(stage);
    }

    private void doGetGroupChatListInfoCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_CAPABILITY");
        stage.setRequestUInt8("need_group_list",(byte)0x01);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 // The boolean is derived only from the result code; no response field is read.
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);

    }

    private void doGetGroupChatContextInfoCmd(FlowObj obj, int index) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_GET_GROUP_CONTEXT");
        // Only the low 8 bits of index are sent; the same index, not the device's, is stored in
        // the returned data.
        stage.setRequestUInt8("group_index", (byte)index);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 byte[] info = state.getResponseArray("encrypted_data");

                 // The encrypted bytes are passed through unchanged; this class never reads their
                 // contents.
                 LorvevelGroupChatContextInfoEncryptedData result = new LorvevelGroupChatContextInfoEncryptedData(index, info);
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doSetGroupChatInfoActiveSwitchCmd(FlowObj obj, int index, int activeIndex) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_SET_ACTIVE");
        stage.setRequestUInt8("group_index", (byte)index);
        stage.setRequestUInt8("active", (byte)activeIndex);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, index);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doJoinGroupChatInfoCmd(FlowObj obj, int index, LorvevelGroupChatContextInfoEncryptedData encryptedInfo, byte[] groupKey) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_JOIN_GROUP");
        stage.setRequestUInt8("info_active",(byte)index);
        // Role is always 0x02 here; index goes into info_active.
        stage.setRequestUInt8("info_role", (byte)0x02);
        stage.setRequestArray("context_group_key", groupKey);
        // A null encryptedInfo throws here before sending, outside the completion's try.
        stage.setRequestArray("context_encrypted_data", encryptedInfo.getEncryptedData());
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doSetGroupChatSwitchCmd(FlowObj obj, int index) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_SET_SWITCH");
        // The int argument is sent as the enable byte and echoed back as the result.
        stage.setRequestUInt8("enable", (byte)index);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, index);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doGetGroupChatSwitchCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_GET_SWITCH");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                // Reported as an int in the range 0 to 255, as read from the unsigned field.
                int groupIndex = (int)state.getResponseUInt8("enable");
                performResult(obj, resultCode, groupIndex);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doSetGroupChatVolumeControlSettingCmd(FlowObj obj, LorvevelGroupChatVolumeSetting setting, boolean reportResult) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_VOLUME_CONTROL");
        stage.setRequestUInt8("action", (byte) 0x01); //set
        stage.setRequestUInt8("direction", (byte)setting.getDirection());
        stage.setRequestUInt8("volume_level", (byte)setting.getVolumeLevel());
        stage.setRequestUInt8("mute_state", (byte)setting.getMuteState());
        stage.onSendCompletion((resultCode, state) -> {
            if (reportResult) {
                try {
                    // The result is the list stored in the flow parameters under this key, not the
                    // setting just sent; with reportResult false, neither success nor failure is
                    // reported.
                    performResult(obj, resultCode, (List) obj.getParameter().get("KEY_GROUP_CHAT_VOLUME_CONTROL"));
                } catch (Exception exception) {
                    logger5.e(exception );
                    handleFlowError(obj, exception.getMessage( ));
                }
            }
         });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Filled by the downlink get and put first in the list returned by the uplink get, so the
     * downlink get must complete first or the list holds null or an older value.
     */
    public LorvevelGroupChatVolumeSetting downlinkVolumeSetting;
    private void doGetGroupChatDownlinkVolumeControlSettingCmd(FlowObj obj) {
         Context ctx = connector.getLorvevelLinker().getContext();
         MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_VOLUME_CONTROL");
         stage.setRequestUInt8("action", (byte) 0x00); //get
         stage.setRequestUInt8("direction", (byte) 0x00); //get downlink
         stage.setRequestUInt8("volume_level", (byte) 0x00); 
         stage.setRequestUInt8("mute_state", (byte) 0x00);
         stage.onSendCompletion((resultCode, state) -> {
              try {
                 byte direction = (byte) state.getResponseUInt8("direction");
                 byte volumeLevel = (byte) state.getResponseUInt8("volume_level");
                 byte mutestate = (byte) state.getResponseUInt8("mute_state");
                 // Casting an unsigned 8-bit value to byte makes values 128 to 255 negative, e.g.
                 // 200 becomes -56.
                 byte maxVolLevel = (byte) state.getResponseUInt8("max_volume_level");
                 downlinkVolumeSetting = new LorvevelGroupChatVolumeSetting(direction,mutestate,volumeLevel);
                 // Stores the downlink setting only; nothing is reported on success, so the flow
                 // gets its result from the uplink get.
                 downlinkVolumeSetting.maxVolLevel = maxVolLevel;
             } catch (Exception exception) {
                 logger5.e(exception );
                 handleFlowError(obj, exception.getMessage( ));
             }
          });
         mmiMgr2.sendCmd(stage);
     }

    private void doGetGroupChatUplinkVolumeControlSettingCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "GROUP_CHAT_VOLUME_CONTROL");
        stage.setRequestUInt8("action", (byte) 0x00); //get
        stage.setRequestUInt8("direction", (byte) 0x01); // uplink
        stage.setRequestUInt8("volume_level", (byte) 0x00); 
        stage.setRequestUInt8("mute_state", (byte) 0x00);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                byte direction = (byte) state.getResponseUInt8("direction");
                byte volumeLevel = (byte) state.getResponseUInt8("volume_level");
                byte mutestate = (byte) state.getResponseUInt8("mute_state");
                byte maxVolLevel = (byte) state.getResponseUInt8("max_volume_level");
                LorvevelGroupChatVolumeSetting uplinkVolumeSetting = new LorvevelGroupChatVolumeSetting(direction,mutestate,volumeLevel);
                uplinkVolumeSetting.maxVolLevel = maxVolLevel;
                List<LorvevelGroupChatVolumeSetting> result = new ArrayList<>();
                // Order is fixed: downlink at index 0, uplink at index 1.
                result.add(downlinkVolumeSetting);
                result.add(uplinkVolumeSetting);
                performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
         });
        mmiMgr2.sendCmd(stage);
    }

    /**
     * Codes 1 to 4 map to user hints; 0 and every other value give "unknown error".
     */
    private String getAdaptiveEqErrorMsg(byte errorStatus) {
        String errorString;
        switch (errorStatus) {
            case 0x01:
                errorString = "Please turn on Adaptive EQ.";
                break;
            case 0x02:
                errorString = "Please turn off ANC.";
                break;
            case 0x03:
                errorString = "Please check partner status.";
                break;
            case 0x04:
                errorString = "Please check feature enable status.";
                break;
            default:
                errorString = "unknown error";
        }
        return errorString;
    }

    private void doPlayLeAudioBisSubGroupCmd(FlowObj obj, LorvevelLeAudioSubGroup subGroupInfo) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_PLAY_BIS");
        // Only the low 8 bits of the subgroup index are sent; the whole subgroup object is
        // returned on completion.
        stage.setRequestUInt8("sub_group_idx", (byte)subGroupInfo.index);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, subGroupInfo);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doPlayLeAudioBisIndexCmd(FlowObj obj, int subGroupIdx) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_PLAY_BIS_BY_INDEX");
        // Sent as a 32-bit field, while the subgroup play sends its index as 8 bits.
        stage.setRequestUInt32("bis_index", subGroupIdx);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, subGroupIdx);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doStopLeAudioBisCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_STOP_BIS");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 // The boolean is only resultCode == 0; the code itself is passed too.
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doResetLeAudioBisCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_BIS_RESET");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 boolean result = resultCode == 0;
                 performResult(obj, resultCode, result);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doSetLeAudioBroadcastCodeCmd(FlowObj obj, byte[] bCode) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_SET_BROADCAST_CODE");
        // The code bytes are sent as given, with no length check here.
        stage.setRequestArray("data", bCode);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 // Returns the same array that was sent, not a device response.
                 performResult(obj, resultCode, bCode);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doGetLeAudioBisStateCmd(FlowObj obj) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_GET_BIS_STATE");
        stage.onSendCompletion((resultCode, state) -> {
             try {
                // Passed on as an int from 0 to 255 with no mapping to named states.
                int stateType = (int)state.getResponseUInt8("stateType");
                performResult(obj, resultCode, stateType);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doScanLeAudioBroadcastSourceBisCmd(FlowObj obj, int scanMode){
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_SCAN_BROADCAST_SOURCE");
        // Truncated to 8 bits; the original int is echoed as the result.
        stage.setRequestUInt8("scan_mode",(byte)scanMode);
        stage.onSendCompletion((resultCode, state) -> {
             try {
                 performResult(obj, resultCode, scanMode);
            } catch (Exception exception) {
                logger5.e(exception );
                handleFlowError(obj, exception.getMessage( ));
            }
        });
        mmiMgr2.sendCmd(stage);
    }

    private void doSelectLeAudioBroadcastSourceCmd(FlowObj obj, LorvevelLeAudioBroadcastSource source) {
        Context ctx = connector.getLorvevelLinker().getContext();
        MmiStage stage = new MmiStage(mmiMgr2, ctx, "LEAUDIO_SELECT_BROADCAST_SOURCE");
        // address bytes are sent in reverse order
        stage.setRequestUInt8("source_bd_addr_0", source.getAddr()[5]);
        stage.setRequestUInt8("source_bd_addr_1", source.getAddr()[4]);
        stage.setRequestUInt8("source_bd_addr_2", source.getAddr()[3]);
        stage.setRequestUInt8("source_bd_addr_3", source.getAddr()[2]);
        stage.setRequestUInt8("source_bd_addr_4", source.getAddr()[1]);
        // e.g. address bytes AA BB CC DD EE FF go out as FF in source_bd_addr_0 through AA in
        // source_bd_addr_5.
        stage.setRequestUInt8("source_bd_addr_5", source.getAddr()[0]);

        // Address type and SID are each truncated to one byte.
        stage.setRequestUInt8("source_addr_type", (byte) source.getAddrType());
        stage.setRequestUInt8("source_adv_sid", (byte) source.getAdvertisingSid());
        stage.onSendCompletion((resultCode, state) -> {
            try {
                performResult(obj, resultCode, source);
            } catch (Exception exception) {
                logger5.e(exception);
                handleFlowError(obj, exception.getMessage());
            }
        });
        mmiMgr2.sendCmd(stage);
    }
}
