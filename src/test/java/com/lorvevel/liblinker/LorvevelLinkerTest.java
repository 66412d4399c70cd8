/*
 * Connects over SPP to RaceEarbuds placed at ADDRESS, reads chip facts through LorvevelCommonMgr,
 * and checks that the NMEA transport splits one read into sentences. In the first test the host
 * state listener calls init once connected and records initialization. The common listener then
 * chains the reads, each reply starting the next one, and every result goes into one concurrent
 * map that waitFor polls.
 */
package com.lorvevel.liblinker;

import static com.lorvevel.EarbudsLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.EarbudsLink;
import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.velvivan.easleep.devices.RaceEarbuds;

/** The link over SPP to the earbuds stand-in, and libcommon's reads through it. */
@RunWith(RobolectricTestRunner.class)
public class LorvevelLinkerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void connectsOverSppAndReadsTheCommonFacts() throws Exception {
        Map<String, Object> args = new HashMap<>();
        // The chip name and NVDM version the earbuds report; both are asserted at the end.
        args.put("chipName", "AB1568_DUAL");
        args.put("nvdmVersion", 2);
        RaceEarbuds.place(ADDRESS, args);
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper());
        final LorvevelLinker linker = new LorvevelLinker(context, handler);
        // Callbacks put into this map while waitFor reads it from the test thread.
        final Map<String, Object> seen = new ConcurrentHashMap<>();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override
            public void onHostConnected() {
                // init only runs after the connection is up; onHostInitialized follows it.
                linker.init(ADDRESS);
            }

            @Override
            public void onHostDisconnected() {
            }

            @Override
            public void onHostInitialized() {
                seen.put("initialized", true);
            }

            @Override
            public void onHostError(int errorCode) {
                seen.put("error", errorCode);
            }

            @Override
            public void onHostWaitingConnectable() {
            }
        });
        SppLinkParam param = new SppLinkParam(ADDRESS);
        GeneralHost host = linker.connect(param, listeners);
        // Either key ends the wait; an error stores its code, so the assertion below shows a
        // failed init.
        waitFor(() -> seen.containsKey("initialized") || seen.containsKey("error"));
        assertEquals(true, seen.get("initialized"));
        assertTrue(linker.isConnected(ADDRESS));

        // The manager shares the host and param of the connection just made.
        LorvevelCommonMgr commonMgr = new LorvevelCommonMgr(ADDRESS, host, param, handler);
        commonMgr.setMgrStopWhenFail(true);
        commonMgr.addListener("test", new LorvevelCommonListener() {
            @Override
            public void OnRespSuccess(String message) {
            }

            @Override
            public void onNotifyAvailableDstId(byte typeID, byte typeVersion) {
            }

            @Override
            public void onNotifyReadChipName(boolean success, String chipName) {
                seen.put("chipName", chipName);
                // Each reply callback starts the next read, so the chain runs chip name, role,
                // type, NVDM.
                commonMgr.getDeviceRole();
            }

            @Override
            public void onNotifyReadDeviceRole(boolean success, byte deviceRole) {
                seen.put("role", deviceRole);
                commonMgr.getDeviceType();
            }

            @Override
            public void onNotifyReadDeviceType(byte typeID, byte typeVersion) {
                // byte + "/" builds decimal text, so typeID 1 with version 0 gives "1/0".
                seen.put("type", typeID + "/" + typeVersion);
                commonMgr.getNvdmVersion();
            }

            @Override
            public void onNotifyReadNvdmVersion(boolean success, byte nvkeyStatus) {
                seen.put("nvdm", nvkeyStatus);
            }

            @Override
            public void onResponseTimeout() {
                seen.put("timeout", true);
            }

            @Override
            public void onStopped(String message) {
                seen.put("stopped", message);
            }
        });
        // Starts the chain; the wait ends on its last link, a timeout or a stop.
        commonMgr.readChipName();
        waitFor(() -> seen.containsKey("nvdm") || seen.containsKey("timeout") || seen.containsKey("stopped"));
        assertEquals("AB1568_DUAL", seen.get("chipName"));
        // Cast to byte because the map holds a boxed Byte, and Integer 0x40 would not equal it.
        assertEquals((byte) 0x40, seen.get("role"));
        assertEquals("1/0", seen.get("type"));
        // Matches the nvdmVersion 2 given when the earbuds were placed.
        assertEquals((byte) 2, seen.get("nvdm"));
        linker.releaseAllResource();
    }

    @Test
    public void deliversEveryNmeaSentenceThatArrivesInOneRead() throws Exception {
        EarbudsLink link = new EarbudsLink(new HashMap<>());
        final List<String> sentences = new CopyOnWriteArrayList<>();
        link.host.addHostDataListener("test", new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                sentences.add(new String(packet, StandardCharsets.US_ASCII));
                return true;
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
            }
        });
        // The transport changes after the link is connected.
        link.linker.changeTransport(EarbudsLink.ADDRESS, AbstractTransport.Type.Nmea);

        // Both sentences arrive in one send.
        link.earbuds.send("$GPGGA,1\r\n$GPRMC,2\r\n".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> sentences.size() == 2);
        // Each packet keeps its own "\r\n".
        assertEquals(Arrays.asList("$GPGGA,1\r\n", "$GPRMC,2\r\n"), sentences);
        link.linker.releaseAllResource();
    }
}
