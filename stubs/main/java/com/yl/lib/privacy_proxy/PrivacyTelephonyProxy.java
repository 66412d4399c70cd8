// Stand-in for the privacy-compliance library's PrivacyTelephonyProxy (not served by any registry): passes to the
// TelephonyManager.
package com.yl.lib.privacy_proxy;

import android.telephony.TelephonyManager;

public class PrivacyTelephonyProxy {
    public static class TelephonyProxy {
        public static String getSimOperator(TelephonyManager manager) {
            return manager.getSimOperator();
        }

        public static int getSimState(TelephonyManager manager) {
            return manager.getSimState();
        }
    }
}
