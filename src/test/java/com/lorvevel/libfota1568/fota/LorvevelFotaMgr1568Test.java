/*
 * Drives firmware updates through LorvevelFotaMgr1568, its relay variant and LorvevelRaceOtaMgr
 * against RaceEarbuds placed at one address, then checks the flash contents, the command ids each
 * earbud received and the listener events. Listener callbacks append to the shared events and
 * progress lists, and tests poll those lists through waitFor, which turns the main looper until a
 * condition holds. Tests that talk to earbuds call place first, because place also builds the
 * linker that the managers take and that tearDown releases. A transfer reports transferCompleted
 * before startCommitProcess is called.
 */
package com.lorvevel.libfota1568.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.libfota1568.fota.fotaInfo.SingleFotaInfo;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.SppLinkParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import tech.velvivan.easleep.devices.RaceEarbuds;
import tech.velvivan.easleep.devices.RaceEarbudsFota;

/**
 * Firmware updates through the managers against the earbuds stand-in: one device, and agent and
 * partner over relay; the rules that skip stages, and the errors that stop a run.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvevelFotaMgr1568Test {
    /**
     * Used both to place the earbuds and to build every SppLinkParam, so managers connect to the
     * placed device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Flash address where tests read back the image and where they pre-program an old one.
     */
    private static final int PARTITION = 0x00200000;

    /**
     * Callback strings in arrival order; the copy-on-write list lets callbacks add while the test
     * thread iterates it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Agent percentages are stored as they come and partner percentages plus 100, so partner 40 is
     * stored as 140 and all partner values sort after agent ones.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Assigned by place or by a test directly; a test that builds its linker without assigning it
     * leaves this null.
     */
    private LorvevelLinker linker;
    /** Run once, on the host's thread, at the first progress report. */
    private volatile Runnable atFirstProgress;

    @After
    public void tearDown() {
        // Null when the test never assigned a linker, as in the flow-lock test.
        if (linker != null) {
            linker.releaseAllResource();
        }
    }

    /** Four partitions of data with one blank (0xFF) page, and a short tail. */
    private static byte[] image() {
        // 4 * 4096 + 1000 = 17384 bytes, which is 68 pages of 256 with the last page partial.
        byte[] image = new byte[4 * 4096 + 1000];
        for (int i = 0; i < image.length; i++) {
            // The i / 4096 term adds the block number, so the same offset in different 4096-byte
            // blocks holds different bytes.
            image[i] = (byte) (i * 7 + i / 4096);
        }
        // Bytes 4096 to 4351, the first page of the second block, become all 0xFF.
        Arrays.fill(image, 4096, 4096 + 256, (byte) 0xFF);
        return image;
    }

    /** The earbuds stand-in; Robolectric has one SPP socket, so one stand-in a test. */
    private RaceEarbuds place(Map<String, Object> agent, Map<String, Object> partner) throws Exception {
        // Copies the agent map so the puts below leave the caller's map unchanged.
        Map<String, Object> args = new HashMap<>(agent);
        if (partner != null) {
            args.put("partner", partner);
        }
        // Loads RaceEarbudsFota, the class whose state and received are queried by the tests.
        args.put("with", Collections.singletonList(RaceEarbudsFota.class.getName()));
        RaceEarbuds earbuds = RaceEarbuds.place(ADDRESS, args);
        Context context = RuntimeEnvironment.getApplication();
        // The handler is on the main looper, which waitFor turns, so the linker's posted work only
        // runs while a test waits.
        linker = new LorvevelLinker(context, new Handler(Looper.getMainLooper()));
        return earbuds;
    }

    /**
     * Keys sit at even positions and values at odd ones; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> bud(Object... keyValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    /**
     * Records each FOTA event as a string, failures with their enum name; the two RHO callbacks
     * record nothing.
     */
    private final LorvevelFotaListener fotaListener = new LorvevelFotaListener() {
        @Override
        public void onFailed(LorvevelFotaErrorEnum error) {
            events.add("failed " + error);
        }

        @Override
        public void onTransferStartNotification() {
            events.add("transferStart");
        }

        @Override
        public void onTransferCompleted() {
            events.add("transferCompleted");
        }

        @Override
        public void onCompleted() {
            events.add("completed");
        }

        @Override
        public void onDeviceRebooted() {
            events.add("rebooted");
        }

        @Override
        public void onRhoCompleted() {
        }

        @Override
        public void onRhoNotification() {
        }

        @Override
        public void onProgressChanged(int percent, AgentPartnerEnum role) {
            progress.add(role == AgentPartnerEnum.PARTNER ? 100 + percent : percent);
            // Reads and clears the action before running it, so it runs at most once even if it
            // causes further progress reports.
            Runnable action = atFirstProgress;
            atFirstProgress = null;
            if (action != null) {
                action.run();
            }
        }
    };

    /**
     * Records only battery and version replies, as "battery <role> <level>" and "version <role>
     * <version>"; the relay test shows role 0 for the agent and 1 for the partner.
     */
    private final OnLorvevelFotaStatusClientAppListener appListener = new OnLorvevelFotaStatusClientAppListener() {
        public void notifyStatus(String status) {
        }

        public void notifyCompleted(String info) {
        }

        public void notifyError(String error) {
        }

        public void notifyBatterLevelLow() {
        }

        public void notifyInterrupted(String details) {
        }

        public void notifyClientExistence(boolean isClientExisting) {
        }

        public void notifyStateEnum(byte role, String stateStr, int state) {
        }

        public void onSingleFotaInfoUpdated(SingleFotaInfo info) {
        }

        public void onDualFotaInfoUpdated(DualFotaInfo info) {
        }

        public void onAvailableSingleActionUpdated(SingleActionEnum action) {
        }

        public void onAvailableDualActionUpdated(DualActionEnum action) {
        }

        public void onAgentChannelReceived(boolean isRightSide) {
        }

        public void onBatteryStatusReceived(byte role, int level) {
            events.add("battery " + role + " " + level);
        }

        public void onVersionReceived(byte role, String version) {
            events.add("version " + role + " " + version);
        }

        public void onFotaComplete() {
        }

        public void onTransmitIntervalUpdated(byte role, short interval) {
        }

        public void onRHO() {
        }

        public void onProgressUpdated(String currentStage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount) {
        }
    };

    private LorvevelFotaMgr1568 singleMgr(byte[] image) {
        LorvevelFotaMgr1568 mgr = new LorvevelFotaMgr1568(linker, new SppLinkParam(ADDRESS), new Handler(Looper.getMainLooper()));
        mgr.registerLorvevelOtaListener(fotaListener);
        mgr.registerListener(appListener);
        mgr.setBinaryFile(image);
        return mgr;
    }

    /**
     * Prefix match, so has("failed") is true for a failure of any error.
     */
    private boolean has(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper (its clock 10 ms a turn) until the condition holds, 30 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; on timeout the loop just returns, and the assertion that follows
        // reports the failure along with the events.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the looper clock 10 ms and runs what falls due, then sleeps 2 ms of real
            // time so other threads can deliver data.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static int count(List<Integer> ids, int id) {
        int n = 0;
        for (int i : ids) {
            if (i == id) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void singleDeviceUpdateProgramsTheImageAndEndsInCommit() throws Exception {
        // Battery 80 is above the 30 passed to start; the low-battery test uses 20 with the same
        // 30 and fails.
        RaceEarbuds earbuds = place(bud("version", "1.0.0", "battery", 80), null);
        byte[] image = image();
        LorvevelFotaMgr1568 mgr = singleMgr(image);

        mgr.start(30, false, false, false);
        waitFor(() -> has("transferCompleted") || has("failed"));

        assertTrue(events.toString(), events.contains("transferCompleted"));
        assertTrue(events.contains("version 0 1.0.0"));
        assertTrue(events.contains("battery 0 80"));
        assertArrayEquals(image, earbuds.agent.flash.read(PARTITION, image.length));
        assertEquals(0x0211, RaceEarbudsFota.state(earbuds.agent));
        // The blank page is not written: 67 pages, two a command.
        assertEquals(34, count(RaceEarbudsFota.received(earbuds.agent), 0x0402));
        // Equality with the sorted copy means progress never went down.
        List<Integer> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        assertEquals(sorted, progress);
        assertTrue(progress.toString(), progress.get(progress.size() - 1) >= 99);

        // Commit only follows a finished transfer; the agent's state moves from 0x0211 to 0x0101.
        mgr.startCommitProcess();
        waitFor(() -> has("completed"));
        assertTrue(events.toString(), events.contains("completed"));
        assertEquals(0x0101, RaceEarbudsFota.state(earbuds.agent));
        mgr.destroy();
    }

    @Test
    public void agentAndPartnerUpdateOverRelayAndCommitTogether() throws Exception {
        // The partner's version differs from the agent's, so the version events show which role
        // answered.
        RaceEarbuds earbuds = place(bud("version", "1.0.0"), bud("version", "1.0.1"));
        byte[] image = image();
        LorvevelFotaMgr1568Relay mgr = new LorvevelFotaMgr1568Relay(linker, new SppLinkParam(ADDRESS), new Handler(Looper.getMainLooper()));
        mgr.registerLorvevelOtaListener(fotaListener);
        mgr.registerListener(appListener);
        mgr.setBinaryFile(image);

        // The third argument is true in runs whose earbuds have a partner and false in single
        // runs.
        mgr.start(-1, false, true, false);
        waitFor(() -> has("transferCompleted") || has("failed"));

        assertTrue(events.toString(), events.contains("transferCompleted"));
        assertArrayEquals(image, earbuds.agent.flash.read(PARTITION, image.length));
        assertArrayEquals(image, earbuds.partner.flash.read(PARTITION, image.length));
        // The partner's pages went through the relay, and the partner's progress reached 100.
        assertEquals(34, count(RaceEarbudsFota.received(earbuds.partner), 0x0402));
        // 200 is the partner's 100 shifted by 100.
        assertTrue(progress.contains(200));
        assertEquals(0x0311, RaceEarbudsFota.state(earbuds.partner));
        // The version query asks both earbuds.
        mgr.getTwsFwVersion();
        // Only a role-1 reply makes an event starting "version 1".
        waitFor(() -> has("version 1"));
        assertTrue(events.toString(), events.contains("version 0 1.0.0") && events.contains("version 1 1.0.1"));

        mgr.startCommitProcess();
        waitFor(() -> has("completed"));
        assertTrue(events.toString(), events.contains("completed"));
        assertEquals(0x0101, RaceEarbudsFota.state(earbuds.agent));
        assertEquals(0x0101, RaceEarbudsFota.state(earbuds.partner));
        mgr.destroy();
    }

    @Test
    public void aSingleDeviceUpdateThroughTheRelayManagerReportsItsProgress() throws Exception {
        RaceEarbuds earbuds = place(bud(), null);
        byte[] image = image();
        LorvevelFotaMgr1568Relay mgr = new LorvevelFotaMgr1568Relay(linker, new SppLinkParam(ADDRESS), new Handler(Looper.getMainLooper()));
        mgr.registerLorvevelOtaListener(fotaListener);
        // No app listener is registered here; progress comes only through fotaListener.
        mgr.setBinaryFile(image);

        mgr.start(-1, false, false, false);
        waitFor(() -> has("transferCompleted") || has("failed"));

        assertTrue(events.toString(), events.contains("transferCompleted"));
        assertArrayEquals(image, earbuds.agent.flash.read(PARTITION, image.length));
        assertTrue(progress.toString(), !progress.isEmpty() && progress.get(progress.size() - 1) >= 99);
        mgr.destroy();
    }

    @Test
    public void cancelStopsTheRunAndTellsTheDevice() throws Exception {
        RaceEarbuds earbuds = place(bud(), null);
        byte[] image = image();
        LorvevelFotaMgr1568 mgr = singleMgr(image);

        // The cancel runs inside the first progress callback, while pages are still being sent.
        atFirstProgress = mgr::cancel;
        mgr.start(-1, false, false, false);
        waitFor(() -> has("failed"));

        // Exactly one failure, with no second error after the cancel.
        assertEquals(Collections.singletonList("failed " + LorvevelFotaErrorEnum.USER_CANCELED), failures());
        List<Integer> received = RaceEarbudsFota.received(earbuds.agent);
        assertTrue(received.contains(0x1C03));
        // Fewer than the 34 program commands a full run sends.
        assertTrue(received.toString(), count(received, 0x0402) < 34);
        assertFalse(Arrays.equals(image, earbuds.agent.flash.read(PARTITION, image.length)));
        assertFalse(has("transferCompleted"));
        mgr.destroy();
    }

    private List<String> failures() {
        List<String> failed = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("failed")) {
                failed.add(e);
            }
        }
        return failed;
    }

    @Test
    public void flashThatHoldsTheImageSkipsEraseAndProgram() throws Exception {
        RaceEarbuds earbuds = place(bud(), null);
        byte[] image = image();
        // The flash already holds the same image before the run starts.
        earbuds.agent.flash.program(PARTITION, image);
        LorvevelFotaMgr1568 mgr = singleMgr(image);

        mgr.start(-1, false, false, false);
        waitFor(() -> has("transferCompleted") || has("failed"));

        assertTrue(events.toString(), events.contains("transferCompleted"));
        List<Integer> received = RaceEarbudsFota.received(earbuds.agent);
        // Command 0x0431 is sent, but neither 0x0430 nor 0x0402.
        assertTrue(received.contains(0x0431));
        assertFalse(received.contains(0x0430));
        assertFalse(received.contains(0x0402));
        mgr.destroy();
    }

    @Test
    public void onlyTheLastPartitionThatDiffersIsErasedAndProgrammed() throws Exception {
        RaceEarbuds earbuds = place(bud(), null);
        byte[] image = image();
        byte[] old = image.clone();
        // XOR with 0x55 always changes the byte, and the last byte lies in the 1000-byte tail
        // after the four full blocks, so only the last block differs.
        old[old.length - 1] ^= 0x55;
        earbuds.agent.flash.program(PARTITION, old);
        LorvevelFotaMgr1568 mgr = singleMgr(image);

        mgr.start(-1, false, false, false);
        waitFor(() -> has("transferCompleted") || has("failed"));

        assertTrue(events.toString(), events.contains("transferCompleted"));
        assertArrayEquals(image, earbuds.agent.flash.read(PARTITION, image.length));
        List<Integer> received = RaceEarbudsFota.received(earbuds.agent);
        // One 0x0430 for the one differing block.
        assertEquals(1, count(received, 0x0430));
        // The 1000-byte tail is four pages: two commands.
        assertEquals(2, count(received, 0x0402));
        mgr.destroy();
    }

    @Test
    public void aStageResendsWhatIsUnansweredUntilItsRetriesRunOut() {
        // No earbuds are placed; the linker only lets the manager be built, and the stage is
        // driven by direct calls.
        linker = new LorvevelLinker(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        LorvevelFotaMgr1568 mgr = singleMgr(image());
        FotaStage_00_QueryState stage = new FotaStage_00_QueryState(mgr);
        // Fills the stage's packet queue with its command.
        stage.genRacePackets();
        // A reply with a failed status does not count: the stage waits on.
        byte[] failed = {0x05, 0x5B, 0x05, 0x00, 0x04, 0x1C, 0x01, 0x11, 0x02};
        assertTrue(stage.isExpectedResp(0x1C04, 0x5B));
        assertFalse(stage.handleResp(0x1C04, failed, 0x5B));
        assertFalse(stage.isCompleted());
        // Each timeout queues the unanswered command again, three times; the fourth fails the run.
        for (int i = 0; i < 3; i++) {
            // Clearing the queue leaves only a retry to refill it, so a non-empty queue afterwards
            // shows a resend.
            stage.packetQueue.clear();
            assertFalse(stage.isRetryUpToLimit());
            assertFalse(stage.isCmdQueueEmpty());
        }
        assertTrue(stage.isRetryUpToLimit());

        // A good reply completes it once; the same reply again is not counted twice.
        stage = new FotaStage_00_QueryState(mgr);
        stage.genRacePackets();
        // Differs from the failed reply only in its seventh byte.
        byte[] good = {0x05, 0x5B, 0x05, 0x00, 0x04, 0x1C, 0x00, 0x11, 0x02};
        assertTrue(stage.handleResp(0x1C04, good, 0x5B));
        assertTrue(stage.isCompleted());
        assertFalse(stage.handleResp(0x1C04, good, 0x5B));
        stage.packetQueue.clear();
        assertFalse(stage.isRetryUpToLimit());
        // An answered command is not queued again.
        assertTrue(stage.isCmdQueueEmpty());
    }

    @Test
    public void aSingleRunFromBytesAfterTheDeviceCancelledOneProgramsTheImage() throws Exception {
        RaceEarbuds earbuds = place(bud(), null);
        byte[] image = image();
        AtomicBoolean ready = new AtomicBoolean();
        // Flags readiness from onHostReady so the test knows when it can start.
        LorvevelRaceOtaMgr mgr = new LorvevelRaceOtaMgr(linker) {
            @Override
            protected void onHostReady() {
                ready.set(true);
            }
        };
        // The test wires the manager's listeners to the host by hand, under the key "test".
        HashMap<String, HostStateListener> stateListeners = new HashMap<>();
        stateListeners.put("test", mgr.hostStateListener);
        mgr.host = linker.connect(new SppLinkParam(ADDRESS), stateListeners);
        mgr.host.addHostDataListener("test", mgr.hostDataListener);
        // Starting before the host is ready would send on a link that is not set up.
        waitFor(ready::get);
        // 512 * 1024 = 524288.
        mgr.startSingleFotaExt(image, new FotaSingleSettings(), 512 * 1024);
        // Waits for the first 0x0402 so that the device's cancel arrives mid-transfer.
        waitFor(() -> RaceEarbudsFota.received(earbuds.agent).contains(0x0402));
        // The device cancels that update.
        earbuds.send(RaceEarbuds.packet(0x15, 0x5A, 0x1C03, new byte[]{0, 0, 0}));
        // The manager sets isDeviceCancelled on that packet; the second run starts only after it.
        waitFor(() -> mgr.isDeviceCancelled);

        // Same manager and image, started again after the cancel.
        mgr.startSingleFotaExt(image, new FotaSingleSettings(), 512 * 1024);
        waitFor(() -> RaceEarbudsFota.state(earbuds.agent) == 0x0211);

        assertArrayEquals(image, earbuds.agent.flash.read(PARTITION, image.length));
        mgr.destroy();
    }

    @Test
    public void aPacketWhileTheFlowLockIsHeldElsewhereIsDroppedWithoutThrowing() throws Exception {
        // No earbuds are placed and the linker is not kept, so tearDown releases nothing here.
        LorvevelRaceOtaMgr mgr = new LorvevelRaceOtaMgr(new LorvevelLinker(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())));
        // The thread takes the lock and ends without unlocking, so the lock stays with a finished
        // thread.
        Thread holder = new Thread(mgr.mUnfairFlowLocker::lock);
        holder.start();
        // Joining makes sure the lock is held before the packet is delivered.
        holder.join();
        // The lock stays held past the 5 s wait; the packet is dropped.
        assertTrue(mgr.hostDataListener.onHostPacketReceived(new byte[]{0x05, 0x5B, 0x03, 0x00, 0x04, 0x1C, 0x00}));
    }

    @Test
    public void lowBatteryOrAnImageLargerThanThePartitionStopsTheRun() throws Exception {
        RaceEarbuds earbuds = place(bud("battery", 20), null);
        LorvevelFotaMgr1568 mgr = singleMgr(image());
        mgr.start(30, false, false, false);
        waitFor(() -> has("failed"));
        assertEquals(Collections.singletonList("failed " + LorvevelFotaErrorEnum.BATTERY_LEVEL_LOW), failures());
        // The stage error is sent to the device as a cancel.
        List<Integer> received = RaceEarbudsFota.received(earbuds.agent);
        // The cancel can reach the device after the failure event, so the test waits for it.
        waitFor(() -> received.contains(0x1C03));
        assertTrue(received.contains(0x1C03));
        assertFalse(RaceEarbudsFota.received(earbuds.agent).contains(0x1C00));

        // Charged, the next run fails on the image, which the partition cannot hold.
        earbuds.agent.values.put("battery", 100);
        // A partition of 4 * 4096 = 16384 bytes is smaller than the 17384-byte image.
        earbuds.agent.values.put("fotaPartition", Arrays.asList(PARTITION, 4 * 4096));
        // Same manager, run again; failures keep accumulating in events.
        mgr.start(30, false, false, false);
        waitFor(() -> failures().size() > 1);
        assertEquals(Arrays.asList("failed " + LorvevelFotaErrorEnum.BATTERY_LEVEL_LOW,
                "failed " + LorvevelFotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE), failures());
        // No page is programmed, so the size check ends the run before any 0x0402.
        assertFalse(RaceEarbudsFota.received(earbuds.agent).contains(0x0402));
        mgr.destroy();
    }

    @Test
    public void anAgentAndPartnerRunWhoseImageFileCannotBeOpenedFails() throws Exception {
        place(bud(), bud());
        LorvevelFotaMgr1568 mgr = new LorvevelFotaMgr1568(linker, new SppLinkParam(ADDRESS), new Handler(Looper.getMainLooper()));
        mgr.registerLorvevelOtaListener(fotaListener);
        mgr.registerListener(appListener);
        // The file is never created, so opening it fails.
        mgr.setFilePath(RuntimeEnvironment.getApplication().getFilesDir() + "/missing.bin");

        mgr.start(-1, false, true, false);
        waitFor(() -> has("failed"));

        // Exactly one failure, reported as EXCEPTION.
        assertEquals(Collections.singletonList("failed " + LorvevelFotaErrorEnum.EXCEPTION), failures());
        mgr.destroy();
    }
}
