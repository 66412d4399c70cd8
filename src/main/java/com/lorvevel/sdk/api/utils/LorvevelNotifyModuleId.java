package com.lorvevel.sdk.api.utils;

/**
 * The ids with which the managers hand device notifications to the controls:
 * <ul>
 * <li>module status updates (race 0x0901): the module id, ANC being module 5 as the ANC status
 * read names it;</li>
 * <li>libmmi1568's common module notifications: the module id plus 200;</li>
 * <li>libanc: 300 environment detection info, 302 and 303 the detection statuses of race 0x0E17,
 * and the adaptive EQ module 0x15;</li>
 * <li>libha: the notification's inner id plus 700.</li>
 * </ul>
 */
public enum LorvevelNotifyModuleId {
    NOTIFY_ANC_STATUS(0x0005),
    NOTIFY_AGENT_BATTERY(0x0100),
    NOTIFY_PARTNER_BATTERY(0x0101),
    NOTIFY_BOX_BATTERY(0x0102),
    NOTIFY_AWS_STATE(0x0103),
    NOTIFY_TOUCH_STATE(0x0104),
    NOTIFY_ADAPTIVE_EQ_INDEX(0x0015),
    NOTIFY_ADVANCED_PASSTHROUGH(203),
    NOTIFY_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS(204),
    NOTIFY_ENVIRONMENT_DETECTION_INFO(300),
    NOTIFY_ENVIRONMENT_DETECTION_STATUS(302),
    NOTIFY_WIND_DETECTION_STATUS(303),
    NOTIFY_WIND_INFO(304),
    NOTIFY_HEAR_THROUGH_SWITCH(701),
    NOTIFY_HA_LEVEL_INDEX(702),
    NOTIFY_HA_VOLUME_INDEX(703),
    NOTIFY_HA_MODE_INDEX(704),
    NOTIFY_HA_AEA_CONFIGURATION(705),
    NOTIFY_HA_BEAMFORMING_SETTING(706),
    NOTIFY_HA_TURNING_MODE_SWITCH(707),
    NOTIFY_HA_TEST_MODE_SWITCH(708),
    NOTIFY_HA_MIC_CONTROL_CNANNEL(709),
    NOTIFY_HA_SPECIFIC_MODE_NAME(710),
    NOTIFY_UNKNOWN(0xFFFF);

    private final int value;

    LorvevelNotifyModuleId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
