/*
 * Stores Bluetooth addresses in a private preferences file. Each address is keyed by four ints:
 * channel, os, connect state and icon resource id. Addresses can be read back by the full key or
 * cleared for every key sharing a channel and os.
 */
package com.jieli.jl_bt_ota.tool.configure;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * 配置工具
 */
public class OtaConfigureHelper {
    @NonNull
    private final SharedPreferences preferences;
    private static final String CONFIG_FILE_NAME = "ota_cfg.sp";
    private static final String KEY_ADDRESS = "address";


    public OtaConfigureHelper(@NonNull Context context) {
        preferences = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For example, channel 1, os 0, connectState 2 and iconResId 5 give the key "address_1_0_2_5".
     */
    private String buildAddressKey(int channel, int os, int connectState, int iconResId) {
        return KEY_ADDRESS + "_" + channel + "_" + os + "_" + connectState + "_" + iconResId;
    }

    public String getAddress(int channel, int os, int connectState, int iconResId) {
        String key = buildAddressKey(channel, os, connectState, iconResId);
        return preferences.getString(key, "");
    }

    public void removeAddress(int channel, int os) {
        SharedPreferences.Editor editor = preferences.edit();
        // The trailing underscore keeps channel 1 with os 2 ("address_1_2_") from also matching
        // keys for os 23.
        String prefix = KEY_ADDRESS + "_" + channel + "_" + os + "_";
        for (String key : preferences.getAll().keySet()) {
            // Removals are only staged in the editor, so the key set is not changed while it is
            // being iterated.
            if (key.startsWith(prefix)) editor.remove(key);
        }
        editor.apply();
    }

    public void saveAddress(int channel, int os, int connectState, int iconResId, String address) {
        // An address that fails the format check is dropped without changing any stored entry.
        if (!CHexConver.checkBluetoothAddress(address)) return;
        SharedPreferences.Editor editor = preferences.edit();
        String key = buildAddressKey(channel, os, connectState, iconResId);
        editor.putString(key, address);
        editor.apply();
    }
}
