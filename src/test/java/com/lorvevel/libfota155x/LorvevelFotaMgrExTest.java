/*
 * Runs whole AB155x firmware updates through LorvevelFotaMgrEx against RaceEarbuds with
 * RaceFotaAnswers registered, then checks flash contents, the answer counters and the listener
 * events. Each test first calls place, which builds one earbud or a right agent with a left
 * partner, plus a linker and the manager on the main looper, and records callbacks as short
 * strings. An update test sets image paths, calls start and idles with FotaImages.waitFor until
 * "transferred" or a "failed" event appears; startCommitProcess then runs the commit. tearDown
 * destroys the manager and releases the linker after each test.
 */
package com.lorvevel.libfota155x;

import static com.lorvevel.libfota155x.FotaImages.content;
import static com.lorvevel.libfota155x.FotaImages.failures;
import static com.lorvevel.libfota155x.FotaImages.image;
import static com.lorvevel.libfota155x.FotaImages.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.SppLinkParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.velvivan.easleep.devices.RaceFotaAnswers;
import tech.velvivan.easleep.devices.RaceEarbuds;

/** AB155x updates through LorvevelFotaMgrEx against the earbuds stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LorvevelFotaMgrExTest {
    /** Each test its own earbuds' address, so no socket of an earlier test is in the way. */
    private static int sPlaced = 0;
    /**
     * This is an instance field and JUnit creates one instance per test, so each test takes the
     * next counter value as the address's last byte.
     */
    private final String ADDRESS = String.format("00:11:22:33:45:%02X", ++sPlaced);
    /**
     * The flash offset where the written image is expected to begin; every flash.read comparison
     * starts here.
     */
    private static final int START = 0x100000;

    private LorvevelLinker linker;
    private LorvevelFotaMgrEx mgr;
    private RaceEarbuds earbuds;
    /**
     * Copy-on-write, because callbacks add entries while waitFor's conditions search the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void place(boolean pair) throws Exception {
        // Registers the FOTA answers whose counters (commits, cancels, roleSwitches) and states
        // the tests read back through RaceFotaAnswers.of.
        RaceFotaAnswers.register();
        Map<String, Object> args = new HashMap<>();
        args.put("chipName", "AB1552");
        args.put("version", "R-2.1");
        // For a pair, the agent is the right earbud at R-2.1 and the partner reports L-2.0; the
        // version test reads both back by role.
        if (pair) {
            Map<String, Object> partner = new HashMap<>();
            partner.put("version", "L-2.0");
            args.put("partner", partner);
            args.put("right", true);
        }
        earbuds = RaceEarbuds.place(ADDRESS, args);
        linker = new LorvevelLinker(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // The update tests never connect the linker themselves; start receives the SppLinkParam
        // instead. Only the version test connects by hand.
        mgr = new LorvevelFotaMgrEx(ADDRESS, linker, new SppLinkParam(ADDRESS), new Handler(Looper.getMainLooper()));
        mgr.addLorvevelFotaListener("test", new LorvevelFotaExListener() {
            public void onAgentChannelReceived(boolean isRightSide) { }
            public void onCompleted() { events.add("completed"); }
            public void onDeviceRebooted() { events.add("rebooted"); }
            // Failures are recorded as "failed stage/error" using the enum ordinals; failures()
            // selects these entries and the cancel test rebuilds the same string.
            public void onFailed(int stageEnum, int errorEnum) { events.add("failed " + stageEnum + "/" + errorEnum); }
            public void onProgressChanged(int role, int progress) { events.add("progress " + role + " " + progress); }
            public void onRhoNotification(int state) { events.add("rho"); }
            public void onTransferCompleted() { events.add("transferred"); }
        });
    }

    @After
    public void tearDown() {
        // mgr is null only if place did not get as far as creating the manager.
        if (mgr != null) {
            mgr.destroy();
            linker.releaseAllResource();
        }
    }

    @Test
    public void singleDeviceUpdateWritesTheImageAndEndsInCommit() throws Exception {
        place(false);
        byte[] bin = content(0x1A00, 3);
        mgr.setFilePath(image("single", bin));
        // The fourth argument is false for a single earbud; the two-device test passes true.
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        // The wait stops at whichever comes first, "transferred" or any failure, so the next
        // assertion can show the failure list.
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        assertEquals(Arrays.asList(), failures(events));
        // All 0x1A00 bytes of the image must match the flash starting at START.
        assertArrayEquals(bin, earbuds.agent.flash.read(START, bin.length));
        // The agent's progress is expected to reach 99 in this AB155x flow.
        assertTrue(events.contains("progress 0 99"));
        // The commit is a separate call after the transfer; the wait ends once the device has
        // counted one commit.
        mgr.startCommitProcess();
        waitFor(() -> RaceFotaAnswers.of(earbuds).commits == 1);
        assertEquals(1, RaceFotaAnswers.of(earbuds).commits);
        assertTrue(events.contains("completed"));
    }

    @Test
    public void twoDeviceUpdateSwitchesRolesBetweenHalvesAndEndsInCommit() throws Exception {
        place(true);
        byte[] right = content(0x1200, 1);
        byte[] left = content(0x1200, 5);
        RaceEarbuds.Earbud rightBud = earbuds.agent;
        RaceEarbuds.Earbud leftBud = earbuds.partner;
        mgr.setFilePath(image("right", right), image("left", left));
        mgr.start(new SppLinkParam(ADDRESS), 30, false, true, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        assertEquals(Arrays.asList(), failures(events));
        RaceFotaAnswers.PairState state = RaceFotaAnswers.of(earbuds);
        // Exactly one role switch happens between the two halves, and both earbuds must end in the
        // same recorded state value, 0x0311.
        assertEquals(1, state.roleSwitches);
        assertEquals(0x0311, state.agentState);
        assertEquals(0x0311, state.partnerState);
        // The agent's progress reaches 99 and the partner's reaches 100.
        assertTrue(events.contains("progress 0 99") && events.contains("progress 1 100"));
        // After the role switch the left earbud answers as agent: each earbud holds its own image.
        assertArrayEquals(right, rightBud.flash.read(START, right.length));
        assertArrayEquals(left, leftBud.flash.read(START, left.length));
        mgr.startCommitProcess();
        // state was fetched once above and is read again on each turn of the wait.
        waitFor(() -> state.commits == 1);
        assertEquals(1, state.commits);
    }

    @Test
    public void aSecondUpdateErasesAndWritesOnlyTheLastPartitionWhenOnlyItDiffers() throws Exception {
        place(false);
        final List<String> statuses = new CopyOnWriteArrayList<>();
        mgr.addListener("statuses", new LorvevelFotaListenerAdapter() {
            @Override
            public void notifyStatus(String status) {
                statuses.add(status);
            }
        });
        byte[] first = content(0x3000, 1);
        mgr.setFilePath(image("first", first));
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        // 0x3000 bytes give 48 programming steps, i.e. 256 bytes per step (12288 / 48).
        assertTrue(statuses.contains("Programming: 48 / 48"));

        // The same image but its last 4 KB block (compared alone; the ones before it are compared
        // as one range); the device is ready for a new update.
        byte[] second = first.clone();
        // 0x2800 lies in the last 4 KB block (0x2000 to 0x2FFF), so XOR with 0x5A makes only that
        // block differ.
        second[0x2800] ^= 0x5A;
        RaceFotaAnswers.of(earbuds).agentState = 0xFFFF;
        // Events and statuses are cleared so the waits and checks below see only the second run.
        events.clear();
        statuses.clear();
        mgr.setFilePath(image("second", second));
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        assertEquals(Arrays.asList(), failures(events));
        // One erase and 16 programming steps (0x1000 / 256) are expected, because only the last
        // block differs.
        assertTrue(statuses.contains("Erasing: 1 / 1"));
        assertTrue(statuses.contains("Programming: 16 / 16"));
        // The whole image must still match, so the blocks that were not rewritten must have kept
        // their data.
        assertArrayEquals(second, earbuds.agent.flash.read(START, second.length));
    }

    @Test
    public void aSecondUpdateWritesABlockTheDeviceLostBetweenMatchingOnes() throws Exception {
        place(false);
        byte[] bin = content(0x4000, 2);
        mgr.setFilePath(image("first", bin));
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());

        // The same image again, on a device whose third block is erased.
        earbuds.agent.flash.erase(START + 0x2000, 0x1000);
        RaceFotaAnswers.of(earbuds).agentState = 0xFFFF;
        events.clear();
        mgr.setFilePath(image("again", bin));
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        assertEquals(Arrays.asList(), failures(events));
        // For this to pass, the erased block must be rewritten even though the blocks before and
        // after it match.
        assertArrayEquals(bin, earbuds.agent.flash.read(START, bin.length));
    }

    @Test
    public void cancelStopsTheUpdateAndTellsTheDevice() throws Exception {
        place(false);
        mgr.setFilePath(image("single", content(0x3000, 9)));
        mgr.addListener("cancel", new LorvevelFotaListenerAdapter() {
            @Override
            public void notifyStatus(String status) {
                // The prefix with its trailing space matches step 1 only, not 10 or 11, so the
                // cancel happens once, from inside the status callback, early in programming.
                if (status.startsWith("Programming: 1 /")) {
                    mgr.cancel();
                }
            }
        });
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> !failures(events).isEmpty());
        // A user cancel must be the only failure, reported with stage None and USER_CANCELLED as
        // ordinals.
        assertEquals(Arrays.asList("failed " + FotaStageEnum.None.ordinal() + "/" + FotaErrorEnum.USER_CANCELLED.ordinal()), failures(events));
        // The device must have received exactly one cancel command.
        assertEquals(1, RaceFotaAnswers.of(earbuds).cancels);
        assertTrue(!events.contains("transferred"));
    }

    @Test
    public void versionQueryAnswersBothEarbudsBySide() throws Exception {
        place(true);
        final Map<Byte, String> versions = new java.util.concurrent.ConcurrentHashMap<>();
        mgr.addListener("versions", new LorvevelFotaListenerAdapter() {
            @Override
            public void onVersionReceived(byte role, String version) {
                versions.put(role, version);
            }
        });
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            public void onHostConnected() { linker.init(ADDRESS); }
            public void onHostDisconnected() { }
            public void onHostInitialized() { events.add("initialized"); }
            public void onHostError(int errorCode) { }
            public void onHostWaitingConnectable() { }
        });
        // This test connects and initialises the link itself before asking for versions; its
        // "initialized" entry goes into the same events list.
        linker.connect(new SppLinkParam(ADDRESS), listeners);
        waitFor(() -> events.contains("initialized"));
        mgr.getTwsFwVersion();
        // The wait ends when both roles have answered, since the map is keyed by role.
        waitFor(() -> versions.size() == 2);
        // Role 0 gets the agent's R-2.1 and role 1 gets the partner's L-2.0, as set in place.
        assertEquals("R-2.1", versions.get((byte) 0));
        assertEquals("L-2.0", versions.get((byte) 1));
    }

    /** Does nothing unless overridden. */
    private static class LorvevelFotaListenerAdapter implements LorvevelFotaListener {
        public void notifyBatterLevelLow() { }
        public void notifyCompleted(String msg) { }
        public void notifyError(int stageCode, int errorCode, String data) { }
        public void notifyInterrupted(String info) { }
        public void notifyPartnerTransferComplete() { }
        public void notifyStateEnum(byte stateId, String stateName, int param) { }
        public void notifyStatus(String status) { }
        public void onAgentChannelReceived(boolean isRightSide) { }
        public void onAvailableDualActionUpdated(com.lorvevel.libfota155x.constant.FotaDualActionEnum type) { }
        public void onAvailableSingleActionUpdated(com.lorvevel.libfota155x.constant.FotaSingleActionEnum type) { }
        public void onBatteryStatusReceived(byte role, int level) { }
        public void onModelNameReceived(String modelName) { }
        public void onProgressUpdated(String stageName, int a, int b, int c, int d, int e) { }
        public void onRhoNotification(int state) { }
        public void onVersionReceived(byte role, String version) { }
    }

}
