/*
 * Calls the tracker method channel of a MainActivity built by Robolectric and checks the strings
 * it answers for the network type and the carrier. Between calls, the tests change the shadowed
 * connectivity and telephony services. Each test starts with a call made before any permission is
 * granted, and that call is expected to answer "unknown". Every later assertion depends on the
 * shadow state set by the lines above it, because each test changes that state in place rather
 * than resetting it.
 */
package tech.velvivan.flutter_tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import io.flutter.embedding.engine.dart.DartExecutor;
import tech.velvivan.easleep.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackerChannelTest {
    private static final String CHANNEL = "tech.velvivan/flutter_tracker";
    private Application app;
    private DartExecutor dart;
    private ConnectivityManager connectivity;
    private TelephonyManager telephony;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // setup() runs the activity through its lifecycle, so its Flutter engine exists and the
        // channel handlers the tests call are in place before any test body runs.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * Replaces the capabilities of the currently active network with a fresh set that holds only
     * the given transport, so a later call switches the transport rather than adding to it.
     */
    private void transport(int type) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(type);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    @Test
    public void networkTypeFollowsTheDevicesNetwork() {
        // Until ACCESS_NETWORK_STATE and READ_PHONE_STATE are granted, the answer is "unknown"
        // whatever the network state.
        assertEquals("unknown", dart.call(CHANNEL, "getNetworkType", null).value);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);

        transport(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("wifi", dart.call(CHANNEL, "getNetworkType", null).value);
        transport(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // On cellular, the answer comes from the data network type: LTE gives "4G", NR gives "5G",
        // and an unknown type falls back to "unknown".
        assertEquals("4G", dart.call(CHANNEL, "getNetworkType", null).value);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("5G", dart.call(CHANNEL, "getNetworkType", null).value);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals("unknown", dart.call(CHANNEL, "getNetworkType", null).value);
        // Both steps mark the device as having no network, which must give "none", a different
        // answer from "unknown".
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("none", dart.call(CHANNEL, "getNetworkType", null).value);
    }

    @Test
    public void carrierComesFromTheOperatorCode() {
        // Without READ_PHONE_STATE the carrier is "unknown", before any operator code is set.
        assertEquals("unknown", dart.call(CHANNEL, "getCarrier", null).value);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        shadowOf(telephony).setSimOperator("46001");
        assertEquals("中国联通", dart.call(CHANNEL, "getCarrier", null).value);
        // Other codes: the three JSON maps in the string resources, in order.
        shadowOf(telephony).setSimOperator("310260");
        assertEquals("T-Mobile", dart.call(CHANNEL, "getCarrier", null).value);
        shadowOf(telephony).setSimOperator("23415");
        assertEquals("Vodafone", dart.call(CHANNEL, "getCarrier", null).value);
        shadowOf(telephony).setSimOperator("44010");
        assertEquals("NTT DOCOMO", dart.call(CHANNEL, "getCarrier", null).value);
        // A code no map knows: the SIM's own name, only while the SIM is ready.
        shadowOf(telephony).setSimOperator("99999");
        shadowOf(telephony).setSimOperatorName("Local");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("Local", dart.call(CHANNEL, "getCarrier", null).value);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With the SIM absent, an unmapped code gives null rather than "unknown"; "unknown" comes
        // back only once the operator code is empty.
        assertEquals(null, dart.call(CHANNEL, "getCarrier", null).value);
        shadowOf(telephony).setSimOperator("");
        assertEquals("unknown", dart.call(CHANNEL, "getCarrier", null).value);
    }
}
