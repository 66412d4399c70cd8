/*
 * Checks each MMI manager (the AB155x, AB1562, AB1568 and AB158x ones) over a real LorvevelLinker
 * SPP link to RaceEarbuds placed at ADDRESS. connect() places the earbuds with the MMI, audio and
 * FOTA answers, then connects and initialises the link, waiting for both host callbacks before a
 * manager is built on the returned host. Every listener is a proxy from record(), which stores
 * each call's arguments in calls under its method name. waitFor() drives the main looper until
 * that name appears, so a key left over from an earlier call satisfies a later wait at once.
 * tearDown releases the linker after each test.
 */
package com.lorvevel.libmmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libmmi158x.LorvevelMmiListener158x;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tech.velvivan.easleep.devices.RaceEarbuds;

/**
 * Each MMI manager against the earbuds stand-in over the SPP link: a read and a write, for the agent
 * and, through the relay, the partner.
 */
@RunWith(RobolectricTestRunner.class)
public class MmiManagersTest {
    /**
     * Shared by the placed earbuds, the link parameter and every manager, so all of them address
     * the same device.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * Callbacks are posted to the main looper, which only runs while waitFor idles it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the recorded method name, so a repeated call replaces the earlier arguments; it is
     * concurrent because the proxies may be called off the test thread while waitFor polls it.
     */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    /** The chip family whose audio feature capability read fails (no other test places it). */
    private static final String FAILING_CAPABILITY = "AB1583";
    /**
     * Set by connect(); it stays null in a test that fails before connecting, which tearDown
     * allows for.
     */
    private LorvevelLinker linker;
    private SppLinkParam param;
    private RaceEarbuds earbuds;

    static {
        // Audio feature capability: status 1, then what would be the capability bytes.
        RaceEarbuds.respond(FAILING_CAPABILITY, 0x0E30, (bud, cmd, out) -> out.reply(new byte[]{1, 0, -1, -1, -1, -1, -1, -1}));
    }

    @After
    public void tearDown() {
        // A test that never reached connect() has no linker to release.
        if (linker != null) {
            linker.releaseAllResource();
        }
    }

    /**
     * Earbuds of the default chip.
     */
    private GeneralHost connect() throws Exception {
        return connect(null);
    }

    /** Earbuds (agent, partner; of the chip if given) at ADDRESS, the link to them up and initialised. */
    private GeneralHost connect(String chipName) throws Exception {
        // The partner gets its own battery and version (70, "2.0.1"), so a partner read can be
        // told apart from an agent read (80, "2.0.0").
        Map<String, Object> partner = new HashMap<>();
        partner.put("battery", 70);
        partner.put("fwVersion", "2.0.1");
        Map<String, Object> args = new HashMap<>();
        args.put("battery", 80);
        args.put("fwVersion", "2.0.0");
        args.put("partner", partner);
        if (chipName != null) {
            args.put("chipName", chipName);
        }
        // Answer classes loaded into the placed earbuds by name; without them the MMI, audio and
        // FOTA commands used by these tests would get no reply.
        args.put("with", Arrays.asList("tech.velvivan.easleep.devices.MmiEarbudsAnswers",
                "tech.velvivan.easleep.devices.RaceEarbudsAudio", "tech.velvivan.easleep.devices.RaceEarbudsFota"));
        // Kept so a test can push unsolicited packets from the earbuds with earbuds.send.
        earbuds = RaceEarbuds.place(ADDRESS, args);
        linker = new LorvevelLinker(RuntimeEnvironment.getApplication(), handler);
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        // Host callbacks are recorded with the "host." prefix so they cannot collide with manager
        // callbacks in calls.
        listeners.put("test", (HostStateListener) record(HostStateListener.class, "host."));
        param = new SppLinkParam(ADDRESS);
        GeneralHost host = linker.connect(param, listeners);
        // init is only called once the link reports connected; the manager is built only after
        // initialisation has been reported.
        waitFor("host.onHostConnected");
        linker.init(ADDRESS);
        waitFor("host.onHostInitialized");
        return host;
    }

    /** A listener that records each call under its method name (prefixed), with its arguments. */
    private Object record(Class<?> type, String prefix) {
        // One dynamic proxy serves any listener interface; every method returns null, so a
        // listener method with a primitive return type would fail when called.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // equals compares by identity and the other Object methods get the identity hash,
                // so the proxy can sit in listener maps without those calls being recorded.
                return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
            }
            // notifyDeviceName calls get their first and third arguments added to the key, so
            // reads for different roles keep separate entries; for example role 1 with false gives
            // "notifyDeviceName1false".
            String key = prefix + method.getName() + (method.getName().startsWith("notifyDeviceName") ? args[0] + "" + args[2] : "");
            // A call with no arguments is stored as an empty array, because a null value is not
            // allowed in a ConcurrentHashMap.
            calls.put(key, args == null ? new Object[0] : args);
            return null;
        });
    }

    /** Runs the main looper until the call was seen (or the run stopped), 5 s at most. */
    private Object[] waitFor(String call) throws InterruptedException {
        // The deadline is in real time, while each pass advances the looper's clock by only 1 ms,
        // so timeouts scheduled on the looper run far slower than in real time.
        long end = System.currentTimeMillis() + 5000;
        while (!calls.containsKey(call) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(2);
        }
        // The failure message lists every recorded key, which shows which callback came instead.
        assertNotNull(call + " not called; calls: " + calls.keySet(), calls.get(call));
        return calls.get(call);
    }

    @Test
    public void ab155xSetsTheNameOnBothAndReadsThePartnersAndTheBattery() throws Exception {
        GeneralHost host = connect();
        LorvevelMmiMgr mgr = new LorvevelMmiMgr(ADDRESS, host, param, handler);
        mgr.addListener("test", (LorvevelMmiListener) record(LorvevelMmiListener.class, ""));
        // With this set, a failed stage ends in onStopped, so each test ends by checking that no
        // onStopped was recorded.
        mgr.setMgrStopWhenFail(true);

        mgr.checkPartnerExistence();
        // The earbuds were placed with a partner, so its existence is reported as true.
        assertEquals(true, waitFor("notifyPartnerIsExisting")[0]);
        mgr.setClassicDeviceName("Buds", true);
        // The partner's name is read after the set, so the name read back must be the one just
        // written.
        mgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
        // role 1 (partner), user-set name
        assertEquals("Buds", waitFor("notifyDeviceName1false")[3]);
        assertEquals(true, waitFor("notifySetDeviceName")[1]);
        mgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        // The first value is the partner's role id and the second is the partner battery of 70
        // given in connect().
        assertArrayEquals(new Object[]{(byte) 1, (byte) 70}, waitFor("OnBattery"));
        // No stage of this run failed and stopped the manager.
        assertTrue(!calls.containsKey("onStopped"));
    }

    @Test
    public void ab1562TurnsAncOnReadsItsStatusAndThePartnersBattery() throws Exception {
        GeneralHost host = connect();
        com.lorvevel.libmmi1562.LorvevelMmiMgr mgr = new com.lorvevel.libmmi1562.LorvevelMmiMgr(ADDRESS, host, param, handler);
        mgr.addListener("test", (com.lorvevel.libmmi1562.LorvevelMmiListener) record(com.lorvevel.libmmi1562.LorvevelMmiListener.class, ""));
        mgr.setMgrStopWhenFail(true);

        // ANC filter 3; the turn-on reply carries status 0.
        mgr.turnAncOn((byte) 3, (byte) 0);
        assertEquals((byte) 0, waitFor("OnAncTurnOn")[0]);
        mgr.getAncStatus();
        // The status read reports the filter 3 set just above.
        assertArrayEquals(new Object[]{(byte) 3, (short) 100}, waitFor("notifyAncStatus"));
        mgr.checkPartnerExistence();
        // The partner check runs before the battery read, which here targets the partner's id.
        mgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        assertArrayEquals(new Object[]{(byte) 1, (byte) 70}, waitFor("OnBattery"));
        assertTrue(!calls.containsKey("onStopped"));
    }

    @Test
    public void ab1562PassesAHearingAidUpdateOnUnderItsModuleId() throws Exception {
        GeneralHost host = connect();
        com.lorvevel.libmmi1562.LorvevelMmiMgr mgr = new com.lorvevel.libmmi1562.LorvevelMmiMgr(ADDRESS, host, param, handler);
        mgr.addListener("test", (com.lorvevel.libmmi1562.LorvevelMmiListener) record(com.lorvevel.libmmi1562.LorvevelMmiListener.class, ""));

        // status update 0x0901: module 702 (0x02BE, the hearing-aid level index), 0, status 3
        earbuds.send(RaceEarbuds.packet(0x05, 0x5D, 0x0901, new byte[]{(byte) 0xBE, 0x02, 0, 3}));
        // The module id is sent low byte first: 0xBE, 0x02 is read as 0x02BE, which is 702; the
        // last byte is the status 3.
        assertArrayEquals(new Object[]{702, 3}, waitFor("notifyUpdateDeviceStatus"));
    }

    @Test
    public void ab1568SetsAndReadsTheTouchSetting() throws Exception {
        GeneralHost host = connect();
        LorvevelMmiMgr1568 mgr = new LorvevelMmiMgr1568(ADDRESS, host, param, handler);
        mgr.addListener("test", (LorvevelMmiListener1568) record(LorvevelMmiListener1568.class, ""));
        mgr.setMgrStopWhenFail(true);

        mgr.setTouchStatus(true);
        waitFor("OnRespSuccess");
        // The set may itself have reported the touch state; dropping that entry makes the next
        // wait see only the get's answer.
        calls.remove("notifyTouchOnOff");
        mgr.getTouchStatus();
        assertEquals((byte) 1, waitFor("notifyTouchOnOff")[0]);
        assertTrue(!calls.containsKey("onStopped"));
    }

    @Test
    public void ab1568ReadsTheSidetoneAndGameSettingsItSet() throws Exception {
        GeneralHost host = connect();
        LorvevelMmiMgr1568 mgr = new LorvevelMmiMgr1568(ADDRESS, host, param, handler);
        mgr.addListener("test", (LorvevelMmiListener1568) record(LorvevelMmiListener1568.class, ""));
        mgr.setMgrStopWhenFail(true);

        // The level not yet set reads as one byte: the reply is too short and the read fails.
        mgr.getSidetoneLevel();
        // With stop-on-fail set, the failed read stops the manager; the writes below still run
        // afterwards.
        waitFor("onStopped");
        // A two-byte level, so the read below has a full-length reply to parse.
        mgr.setSidetoneLevel((short) 0x0102);
        mgr.setSidetoneState(true);
        mgr.setGameMicVolume(9);
        mgr.setGameChatMixRatio(40);
        // The chat-mix ratio is written last, so its report shows that all four writes have been
        // answered before the reports are cleared.
        waitFor("notifyGameChatMixRatio");
        // The writes report their values too: only the reads may report them now.
        calls.keySet().removeAll(Arrays.asList("notifySidetoneState", "notifyGameMicVolume", "notifyGameChatMixRatio"));
        mgr.getSidetoneLevel();
        mgr.getSidetoneState();
        mgr.getGameMicVolume();
        mgr.getGameChatMixRatio();
        assertEquals((short) 0x0102, waitFor("notifySidetoneLevel")[0]);
        assertEquals((byte) 1, waitFor("notifySidetoneState")[0]);
        assertEquals((byte) 9, waitFor("notifyGameMicVolume")[0]);
        assertEquals((byte) 40, waitFor("notifyGameChatMixRatio")[0]);
    }

    @Test
    public void ab158xWritesTheKeyMapAndReadsItBack() throws Exception {
        GeneralHost host = connect();
        LorvevelMmiMgr158x mgr = new LorvevelMmiMgr158x(ADDRESS, host, param, handler);
        mgr.addListener("test", (LorvevelMmiListener158x) record(LorvevelMmiListener158x.class, ""));
        mgr.setMgrStopWhenFail(true);
        // Marks the agent as the left earbud.
        mgr.setAgentIsRight(false);
        // The gesture list is static and outlives a test, so it is emptied before the one gesture
        // is added.
        com.lorvevel.libmmi158x.model.KeyActionInfo.clearToSetGestureSetting();
        // gesture 3: the left earbud's double click; action 1
        com.lorvevel.libmmi158x.model.KeyActionInfo.addToSetGestureSetting(new LorvevelGestureInfo(3, 1));

        mgr.setKeyMap(true, false);
        assertEquals(true, waitFor("notifySetKeyMap")[1]);
        mgr.getKeyMap(true, false);
        @SuppressWarnings("unchecked")
        List<LorvevelGestureInfo> keys = (List<LorvevelGestureInfo>) waitFor("notifyGetKeyMap")[2];
        boolean found = false;
        for (LorvevelGestureInfo key : keys) {
            // The flag only ever turns on, so one matching entry anywhere in the list is enough.
            found |= key.getGestureId() == 3 && key.getActionId() == 1;
        }
        assertTrue("gesture 3 -> action 1 in " + keys, found);
    }

    @Test
    public void ab158xTakesNoCapabilityFromAFailedRead() throws Exception {
        // Earbuds of the chip whose static responder answers 0x0E30 with status 1.
        GeneralHost host = connect(FAILING_CAPABILITY);
        LorvevelMmiMgr158x mgr = new LorvevelMmiMgr158x(ADDRESS, host, param, handler);
        mgr.addListener("test", (LorvevelMmiListener158x) record(LorvevelMmiListener158x.class, ""));
        mgr.setMgrStopWhenFail(true);

        mgr.getAudioFeatureCapability();
        waitFor("onStopped");
        // A failed read must not report a capability built from the bytes that follow the status.
        assertTrue(!calls.containsKey("notifyAudioFeatureCapability"));
    }
}
