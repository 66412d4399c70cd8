/*
 * Drives the "priletra" method channel of MainActivity's Flutter engine, and the LorvevelSDK
 * directly, against RaceEarbuds placed at ADDRESS. It covers connecting, firmware updates, queued
 * common reads, hearing-aid, gesture, EQ, ANC and log-dump controls. Each test places the earbuds
 * with the answers it needs and calls the channel through the engine's DartExecutor. waitFor and
 * idleUntil advance the main looper and gather into sent what native code sends back to Dart.
 * Static responders answer the role and NVDM reads of the FLOWS chips and are steered by the
 * shared role, release and received fields, so each test that changes role puts it back in a
 * finally block.
 */
package com.priletra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.lorvevel.EarbudsLink;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblogdump.LorvevelDumpListener;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.sdk.AB1562FotaControl;
import com.lorvevel.sdk.CommonControl;
import com.lorvevel.sdk.LorvevelConnector;
import com.lorvevel.sdk.LorvevelSDK;
import com.lorvevel.sdk.api.control.HAControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAudiogramPoint;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelHaAudiogramInfo;
import com.lorvevel.sdk.api.message.LorvevelHaHowlingDetectionSetting;
import com.lorvevel.sdk.api.message.LorvevelHaVolumeLevelSetting;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import io.flutter.embedding.engine.dart.DartExecutor;
import tech.velvivan.easleep.app.MainActivity;
import tech.velvivan.easleep.devices.RaceFotaAnswers;
import tech.velvivan.easleep.devices.RaceEarbuds;
import tech.velvivan.easleep.devices.RaceEarbudsFota;

/** The "priletra" channel's jobs through MainActivity against the earbuds stand-in, and the SDK's flow rules. */
@RunWith(RobolectricTestRunner.class)
public class FlutterLorvevelOtaPluginTest {
    private static final String CHANNEL = "priletra";
    private static final String ADDRESS = "00:11:22:33:44:55";

    private ActivityController<MainActivity> activity;
    private DartExecutor dart;
    /**
     * Every call native code has sent to Dart during the test, in order; tests clear it when only
     * later calls should count.
     */
    private final List<DartExecutor.SentCall> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through its start-up lifecycle, which creates the Flutter
        // engine whose executor the tests call into.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
    }

    /** The activity goes away, and with it the plugin: the SDK is destroyed and its links closed. */
    @After
    public void tearDown() {
        activity.pause().stop().destroy();
    }

    /** Runs the main looper and the clock (with real time) until native code has sent method with that argument to Dart (or 10 s passed). */
    private boolean waitFor(String method, Object argument) throws InterruptedException {
        // The deadline is in real time, and each pass below advances the looper by the real time
        // that passed, so SDK timers keep roughly in step with the wall clock.
        long deadline = System.currentTimeMillis() + 10_000;
        long last = System.currentTimeMillis();
        while (last < deadline) {
            long now = System.currentTimeMillis();
            // At least 2 ms per pass; if 7 ms of real time passed since the last pass, the looper
            // is advanced 7 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(2, now - last)));
            last = now;
            List<DartExecutor.SentCall> calls = dart.takeSentCalls();
            // Every call taken is kept in sent, including those that do not match, so arguments()
            // can still list them later.
            sent.addAll(calls);
            for (DartExecutor.SentCall call : calls) {
                // A null argument matches the method with any argument.
                if (call.call.method.equals(method) && (argument == null || argument.equals(call.call.arguments))) {
                    return true;
                }
            }
            Thread.sleep(5);
        }
        // The callers assert on the result, so a call that is never sent fails the test after 10
        // s.
        return false;
    }

    /** Runs the main looper and the clock for that long (in real time). */
    private void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Runs the main looper and the clock until the condition holds (10 s at most). */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // It returns silently at the deadline; callers check the condition again with their own
        // assertions.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sent.addAll(dart.takeSentCalls());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            Thread.sleep(2);
        }
    }

    private Map<String, Object> address() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("deviceAddress", ADDRESS);
        return arguments;
    }

    /**
     * The arguments of every recorded call to that method, in the order they were sent.
     */
    private List<Object> arguments(String method) {
        List<Object> arguments = new ArrayList<>();
        for (DartExecutor.SentCall call : sent) {
            if (call.call.method.equals(method)) {
                arguments.add(call.call.arguments);
            }
        }
        return arguments;
    }

    @Test
    public void connectRunsTheInitChainAndDisconnectCloses() throws Exception {
        // With no arguments, the placed earbuds are read by the SDK as AB1568 earbuds.
        RaceEarbuds.place(ADDRESS, null);
        // The channel answers true at once; the connection status arrives later as separate calls
        // to Dart.
        assertEquals(true, dart.call(CHANNEL, "connect", address()).value);
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.CONNECTED));
        LorvevelSDK sdk = LorvevelSDK.getInst();
        assertEquals(ChipType.AB1568, sdk.getChipType());
        assertEquals(DeviceType.EARBUDS, sdk.getDeviceType());
        // A fresh connect reports CONNECTING before CONNECTED.
        assertEquals(Arrays.asList(LorvevelConnector.CONNECTING, LorvevelConnector.CONNECTED), arguments("onConnectionStatusChanged"));

        // Already connected: answered at once, with CONNECTED again and no new link.
        sent.clear();
        assertEquals(true, dart.call(CHANNEL, "connect", address()).value);
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.CONNECTED));
        assertEquals(Arrays.asList(LorvevelConnector.CONNECTED), arguments("onConnectionStatusChanged"));

        assertEquals(true, dart.call(CHANNEL, "disconnect", null).value);
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.DISCONNECTED));
        // The disconnect closed the SDK's link to the address, not only the reported status.
        assertFalse(sdk.getLorvevelDeviceConnector().getLorvevelLinker().isConnected(ADDRESS));

        // The earbuds can be connected again.
        dart.call(CHANNEL, "connect", address());
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.CONNECTED));
    }

    /**
     * Written to a temporary file because startFota takes a file path.
     */
    private static String image(byte[] content) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private static byte[] content(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // The bytes follow i * 7 + 3 (3, 10, 17, ...), so data written at the wrong offset
            // shows up in the flash comparison.
            b[i] = (byte) (i * 7 + 3);
        }
        return b;
    }

    /** AB155x earbuds (with a partner if given) placed and connected through the channel. */
    private RaceEarbuds connect155x(Map<String, Object> partner) throws Exception {
        return connect155x("AB1552", partner);
    }

    private RaceEarbuds connect155x(String chipName, Map<String, Object> partner) throws Exception {
        // The FOTA answers are registered before the earbuds are placed.
        RaceFotaAnswers.register();
        Map<String, Object> args = new HashMap<>();
        args.put("chipName", chipName);
        // The stand-in's FOTA and MMI answers name the version differently; whichever answers.
        args.put("version", "R-2.1");
        args.put("fwVersion", "R-2.1");
        if (partner != null) {
            args.put("partner", partner);
            // With a partner, the agent is placed as the right earbud.
            args.put("right", true);
        }
        RaceEarbuds earbuds = RaceEarbuds.place(ADDRESS, args);
        dart.call(CHANNEL, "connect", address());
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.CONNECTED));
        assertEquals(ChipType.AB155x, LorvevelSDK.getInst().getChipType());
        return earbuds;
    }

    /**
     * The enums travel over the channel as their ordinals; the battery threshold is 30.
     */
    private Map<String, Object> fota(String binFilePath, FotaSettings.FotaTargetEnum target) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("binFilePath", binFilePath);
        arguments.put("mode", FotaSettings.FotaModeEnum.Active.ordinal());
        arguments.put("type", FotaSettings.FotaTypeEnum.Typical.ordinal());
        arguments.put("targetMode", target.ordinal());
        arguments.put("batteryLevelThrd", 30);
        return arguments;
    }

    /** AB1568 earbuds (chipName, and a partner if given) placed with the AB1568 FOTA answers and connected through the channel. */
    private RaceEarbuds connect1568(String chipName, Map<String, Object> partner) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("chipName", chipName);
        // The stand-in's FOTA and MMI answers name the version differently; whichever answers.
        args.put("version", "R-2.1");
        args.put("fwVersion", "R-2.1");
        args.put("with", Arrays.asList("tech.velvivan.easleep.devices.MmiEarbudsAnswers", "tech.velvivan.easleep.devices.RaceEarbudsFota"));
        if (partner != null) {
            args.put("partner", partner);
        }
        RaceEarbuds earbuds = RaceEarbuds.place(ADDRESS, args);
        dart.call(CHANNEL, "connect", address());
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.CONNECTED));
        return earbuds;
    }

    /** Starts the update of bin, waits for the reboot status, commits and waits for the rebooted earbuds; returns the earbuds. */
    private RaceEarbuds updateAndApply(String chipName, Map<String, Object> partner, byte[] bin, FotaSettings.FotaTargetEnum target) throws Exception {
        RaceEarbuds earbuds = connect1568(chipName, partner);
        // Starting the update is answered true by the channel; progress and status then come as
        // separate calls.
        assertEquals(true, dart.call(CHANNEL, "startFota", fota(image(bin), target)).value);
        assertTrue(waitFor("otaStatusChanged", FotaStatus.STATUS_REBOOT.ordinal()));
        // STARTED is the first status sent for the update.
        assertEquals(FotaStatus.STATUS_STARTED.ordinal(), arguments("otaStatusChanged").get(0));
        // Progress reached 1000 before the reboot status was sent.
        assertTrue(arguments("otaProgressChanged").contains(1000));
        // The update is only committed by this call.
        assertEquals(true, dart.call(CHANNEL, "applyNewFirmware", 0).value);
        // The agent's FOTA state is polled until it reads 0x0101, before the success status is
        // awaited.
        idleUntil(() -> RaceEarbudsFota.state(earbuds.agent) == 0x0101);
        assertEquals(0x0101, RaceEarbudsFota.state(earbuds.agent));
        assertTrue(waitFor("otaStatusChanged", FotaStatus.STATUS_SUCCEED.ordinal()));
        return earbuds;
    }

    @Test
    public void startFotaWritesTheFirmwareAndApplyCommits() throws Exception {
        byte[] bin = content(0x1A00);
        RaceEarbuds earbuds = updateAndApply("AB1568", null, bin, FotaSettings.FotaTargetEnum.Single);
        assertEquals(ChipType.AB1568, LorvevelSDK.getInst().getChipType());
        // The image is compared with the agent's flash at the start of the FOTA partition.
        assertArrayEquals(bin, earbuds.agent.flash.read(RaceEarbudsFota.partition(earbuds.agent)[0], bin.length));
    }

    @Test
    public void aDualChipUpdateWritesTheImageToBothEarbuds() throws Exception {
        byte[] bin = content(0x1A00);
        RaceEarbuds earbuds = updateAndApply("AB1568_DUAL_CHIP", new HashMap<>(), bin, FotaSettings.FotaTargetEnum.Dual);
        // A partner placed on the dual-chip name makes the SDK report the dual chip type.
        assertEquals(ChipType.AB1568_DUAL, LorvevelSDK.getInst().getChipType());
        assertArrayEquals(bin, earbuds.agent.flash.read(RaceEarbudsFota.partition(earbuds.agent)[0], bin.length));
        // The partner's flash holds the same image.
        assertArrayEquals(bin, earbuds.partner.flash.read(RaceEarbudsFota.partition(earbuds.partner)[0], bin.length));
    }

    @Test
    public void aDualUpdateOfAB1568EarbudsWritesTheImageToBothEarbuds() throws Exception {
        byte[] bin = content(0x1A00);
        // On AB1568 earbuds with a partner, a Dual target writes both earbuds.
        RaceEarbuds earbuds = updateAndApply("AB1568", new HashMap<>(), bin, FotaSettings.FotaTargetEnum.Dual);
        assertArrayEquals(bin, earbuds.agent.flash.read(RaceEarbudsFota.partition(earbuds.agent)[0], bin.length));
        assertArrayEquals(bin, earbuds.partner.flash.read(RaceEarbudsFota.partition(earbuds.partner)[0], bin.length));
    }

    @Test
    public void requestDfuInfoAnswersTheAgentsVersion() throws Exception {
        Map<String, Object> partner = new HashMap<>();
        partner.put("version", "L-2.0");
        partner.put("fwVersion", "L-2.0");
        connect1568("AB1568", partner);
        // The plugin waits for the device's answer where it is called; on a device the SDK's
        // thread runs meanwhile, here the test keeps the (simulated) clock going for it.
        final DartExecutor.Reply[] reply = new DartExecutor.Reply[1];
        // The reply is written by the caller thread; once isAlive has turned false, the test
        // thread is guaranteed by the Java memory model to see it.
        Thread caller = new Thread(() -> reply[0] = dart.call(CHANNEL, "requestDFUInfo", null));
        caller.start();
        idleUntil(() -> !caller.isAlive());
        // The reply carries the agent's version, not the partner's "L-2.0".
        assertEquals("R-2.1", reply[0].value);
    }

    @Test
    public void requestDfuInfoOfDualChipEarbudsHoldsBothVersions() throws Exception {
        Map<String, Object> partner = new HashMap<>();
        partner.put("version", "L-2.0");
        connect1568("AB1568_DUAL_CHIP", partner);
        final FotaInfo[] info = new FotaInfo[1];
        // The SDK's FOTA control is called directly here, not through the channel.
        Thread caller = new Thread(() -> info[0] = LorvevelSDK.getInst().getLorvevelFotaControl().requestDFUInfo());
        caller.start();
        idleUntil(() -> !caller.isAlive());
        assertEquals("R-2.1", info[0].getFwVersion());
        // The partner's version is reported on its own field.
        assertEquals("L-2.0", info[0].getPartnerFwVersion());
    }

    @Test
    public void aMissingFileOrStopFotaEndsTheUpdateInAFailure() throws Exception {
        RaceEarbuds earbuds = connect155x(null);
        // A path with no file behind it.
        dart.call(CHANNEL, "startFota", fota("/nonexistent/firmware.bin", FotaSettings.FotaTargetEnum.Single));
        idleUntil(() -> arguments("otaStatusChanged").size() == 2);
        assertEquals(FotaStatus.STATUS_STARTED.ordinal(), arguments("otaStatusChanged").get(0));
        // The missing file gives exactly two statuses: STARTED, then EXCEPTION.
        assertEquals(FotaStatus.EXCEPTION.ordinal(), arguments("otaStatusChanged").get(1));

        sent.clear();
        // After the first progress report, stopFota is sent while the image is still being
        // written.
        dart.call(CHANNEL, "startFota", fota(image(content(0x8000)), FotaSettings.FotaTargetEnum.Single));
        assertTrue(waitFor("otaProgressChanged", null));
        assertEquals(true, dart.call(CHANNEL, "stopFota", null).value);
        idleUntil(() -> arguments("otaStatusChanged").size() == 2);
        // The earbuds received exactly one cancel command.
        assertEquals(1, RaceFotaAnswers.of(earbuds).cancels);
        assertEquals(FotaStatus.USER_CANCELED.ordinal(), arguments("otaStatusChanged").get(1));
        // Progress never reached 1000, so the image was not completed.
        assertFalse(arguments("otaProgressChanged").contains(1000));
    }

    /** How the stand-in answers the role read (0x1F01): as the built-in answer, held, failed or not at all. */
    private enum Role { ANSWER, HOLD, FAIL, SILENT }

    /**
     * Volatile, so a change made on the test thread is seen by the responder on whatever thread it
     * answers.
     */
    private static volatile Role role = Role.ANSWER;
    /**
     * Held in an array so each test can put in a new latch behind the static final field; the
     * first latch has count 0, so await returns at once.
     */
    private static final CountDownLatch[] release = {new CountDownLatch(0)};
    /**
     * The reads that reached the earbuds, in arrival order; cleared by readRoleThenNvdm.
     */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    /** The chip family whose role and NVDM reads these tests answer (no other test places it). */
    private static final String FLOWS = "AB1559";
    /** The same role answer for earbuds of the AB1568 type. */
    private static final String FLOWS_1568 = "AB1565";

    static {
        // Records the read, holds it up to 5 s while role is HOLD, and sends no reply if
        // interrupted or while SILENT; otherwise it replies with status 1 for FAIL or 0, then the
        // earbud's role.
        RaceEarbuds.Responder roleAnswer = (bud, cmd, out) -> {
            received.add("role");
            try {
                if (role == Role.HOLD) {
                    release[0].await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                return;
            }
            if (role != Role.SILENT) {
                out.reply(new byte[]{(byte) (role == Role.FAIL ? 1 : 0), (byte) bud.role});
            }
        };
        // The same responder serves both chip names, so the AB155x and AB1568 flow tests share the
        // role and release steering.
        RaceEarbuds.respond(FLOWS, 0x1F01, roleAnswer);
        RaceEarbuds.respond(FLOWS_1568, 0x1F01, roleAnswer);
        // Status 0, then the earbud's "nvdmVersion" number, which defaults to 1.
        RaceEarbuds.respond(FLOWS, 0x1F03, (bud, cmd, out) -> {
            received.add("nvdm");
            out.reply(new byte[]{0, (byte) bud.number("nvdmVersion", 1)});
        });
    }

    /** Two common reads queued back to back; returns "code msgID" of each result as it comes. */
    private List<String> readRoleThenNvdm() {
        // Filled by the SDK's callbacks while the test polls the list, so it is copy-on-write.
        final List<String> results = new CopyOnWriteArrayList<>();
        LorvevelDeviceListener listener = new LorvevelDeviceListener() {
            @Override
            public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            }

            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                results.add(code + " " + msg.getMsgID());
            }
        };
        // Cleared here, so received holds only the reads sent for this pair.
        received.clear();
        CommonControl common = LorvevelSDK.getInst().getCommonControl();
        // Both reads are queued without waiting, so their order and overlap are left to the SDK.
        common.getDeviceRole(listener);
        common.getNvdmVersion(listener);
        return results;
    }

    @Test
    public void flowsRunOneAtATime() throws Exception {
        // Earbuds of the FLOWS chip, whose role and NVDM reads are answered by the static
        // responders.
        connect155x(FLOWS, null);
        role = Role.HOLD;
        // A latch of count 1 holds the role answer until the test releases it.
        release[0] = new CountDownLatch(1);
        try {
            List<String> results = readRoleThenNvdm();
            // 300 ms of looper time and real time pass while the role read is held.
            idleFor(300);
            // The second read is not sent while the first waits for its answer.
            assertEquals(Arrays.asList("role"), received);
            assertEquals(Arrays.asList(), results);
            // Releasing the latch lets the role answer go out, after which the NVDM read may be
            // sent.
            release[0].countDown();
            idleUntil(() -> results.size() == 2);
            assertEquals(Arrays.asList("role", "nvdm"), received);
            assertEquals(Arrays.asList("STATUS_SUCCESS DEVICE_ROLE", "STATUS_SUCCESS NVDM_VERSION"), results);
        } finally {
            role = Role.ANSWER;
            release[0].countDown();
        }
    }

    @Test
    public void aFailedOrTimedOutFlowEndsAndTheNextRuns() throws Exception {
        connect155x(FLOWS, null);
        try {
            // The role answer carries status 1, which is reported as STATUS_FAIL.
            role = Role.FAIL;
            List<String> results = readRoleThenNvdm();
            idleUntil(() -> results.size() == 2);
            assertEquals(Arrays.asList("STATUS_FAIL DEVICE_ROLE", "STATUS_SUCCESS NVDM_VERSION"), results);

            role = Role.SILENT;
            List<String> silent = readRoleThenNvdm();
            idleFor(300);
            assertEquals(Arrays.asList(), silent);
            // The looper is advanced by the SDK's command timeout in one step, so the pending role
            // read times out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LorvevelCommonMgr.TIMEOUT_RACE_CMD_NOT_RSP));
            idleUntil(() -> silent.size() == 2);
            // The timed-out read is reported as STATUS_TIMEOUT, and the NVDM read still runs after
            // it.
            assertEquals(Arrays.asList("STATUS_TIMEOUT DEVICE_ROLE", "STATUS_SUCCESS NVDM_VERSION"), silent);
        } finally {
            role = Role.ANSWER;
        }
    }

    @Test
    public void aResultThatFindsTheFlowLockHeldStillLetsTheNextFlowRun() throws Exception {
        connect155x(FLOWS, null);
        role = Role.HOLD;
        release[0] = new CountDownLatch(1);
        LorvevelSDK sdk = LorvevelSDK.getInst();
        try {
            List<String> results = readRoleThenNvdm();
            // The role read has reached the earbuds, and its answer is held by the latch.
            idleUntil(() -> received.contains("role"));
            // The role answer comes while another thread holds the flow lock longer than the result waits for it.
            sdk.flowLock.lock();
            try {
                release[0].countDown();
                // The answer is released while the lock is held, then 3.5 s of real time pass
                // before the lock is freed.
                Thread.sleep(3500);
            } finally {
                sdk.flowLock.unlock();
            }
            idleUntil(() -> results.size() == 1);
            // Only the NVDM result arrives: the role result that found the lock held is not
            // reported, yet the next flow still ran.
            assertEquals(Arrays.asList("STATUS_SUCCESS NVDM_VERSION"), results);
        } finally {
            role = Role.ANSWER;
            release[0].countDown();
        }
    }

    @Test
    public void anAncOffReportWhileAnotherFlowRunsLeavesThatFlowToFinish() throws Exception {
        // AB1568-type earbuds whose role read is answered by the same held responder.
        connect1568(FLOWS_1568, null);
        role = Role.HOLD;
        release[0] = new CountDownLatch(1);
        try {
            List<String> results = readRoleThenNvdm();
            idleUntil(() -> received.contains("role"));
            ((LorvevelMmiListener) LorvevelSDK.getInst().getLorvevelDeviceControl()).OnAncTurnOff((byte) 0);
            release[0].countDown();
            idleUntil(() -> results.size() == 2);
            // The report did not end the role flow: both reads still succeed, in order.
            assertEquals(Arrays.asList("STATUS_SUCCESS DEVICE_ROLE", "STATUS_SUCCESS NVDM_VERSION"), results);
        } finally {
            role = Role.ANSWER;
            release[0].countDown();
        }
    }

    /** Earbuds of the chip (agent version "R-2.1", partner "L-2.0") placed with the MMI, audio and FOTA answers and connected. */
    private RaceEarbuds connectWithPartner(String chipName) throws Exception {
        return connectWithPartner(chipName, new HashMap<>());
    }

    /** The same, with these NV keys on both earbuds. */
    private RaceEarbuds connectWithPartner(String chipName, Map<String, Object> nv) throws Exception {
        // AB158x firmware info (NV key 0x1003): chip name and build version, 20 bytes each.
        nv.put("0x1003", ascii20(chipName) + ascii20("B-1"));
        Map<String, Object> partner = new HashMap<>();
        partner.put("fwVersion", "L-2.0");
        partner.put("nv", nv);
        Map<String, Object> args = new HashMap<>();
        args.put("chipName", chipName);
        args.put("fwVersion", "R-2.1");
        args.put("nv", nv);
        args.put("partner", partner);
        LorvevelSDK.getInst().setIsPartnerExisting(false); // the SDK keeps the last earbuds' answer
        RaceEarbuds earbuds = connectWithAnswers(args);
        // The connection then asks whether the partner is there.
        idleUntil(() -> LorvevelSDK.getInst().isPartnerExisting());
        return earbuds;
    }

    /** Earbuds placed with the args and the audio, MMI and FOTA answers, and connected through the channel. */
    private RaceEarbuds connectWithAnswers(Map<String, Object> args) throws Exception {
        // The same answer classes for every test that uses this method, added to whatever args the
        // caller built.
        args.put("with", Arrays.asList("tech.velvivan.easleep.devices.RaceEarbudsAudio",
                "tech.velvivan.easleep.devices.MmiEarbudsAnswers", "tech.velvivan.easleep.devices.RaceEarbudsFota"));
        RaceEarbuds earbuds = RaceEarbuds.place(ADDRESS, args);
        dart.call(CHANNEL, "connect", address());
        assertTrue(waitFor("onConnectionStatusChanged", LorvevelConnector.CONNECTED));
        return earbuds;
    }

    /** On AB158x the hearing-aid and sidetone settings read back what was set, and the device info names each earbud's version. */
    @Test
    public void ab158xHearingAidSettingsAndDeviceInfoReadBack() throws Exception {
        connectWithPartner("AB1585");
        // The connection reads the audio feature capability, which the hearing-aid controls ask.
        idleUntil(() -> LorvevelSDK.getInst().getAudioFeatureCapabilities().isHaSupport());
        List<String> results = new CopyOnWriteArrayList<>();
        List<Object> contents = new CopyOnWriteArrayList<>();
        LorvevelDeviceListener listener = recorder(results, contents);
        HAControl ha = LorvevelSDK.getInst().getLorvevelHaControl();
        LorvevelHaVolumeLevelSetting volume = new LorvevelHaVolumeLevelSetting();
        // The second value of each pair is the one read back as the right level index.
        volume.setLevelIndex(2, 3);
        volume.setVolumeIndex(4, 5);
        volume.setLevelSyncSwitchOnOff(true);
        volume.setVolumeSyncSwitchOnOff(true);
        // Seven calls are queued without waiting, and the expected results below are in the same
        // order, one flow after another.
        ha.setVolumeLevelSetting(volume, listener);
        ha.getVolumeLevelSetting(listener);
        ha.setSidetoneVolumeLevelSetting(volume, listener);
        ha.getSidetoneVolumeLevelSetting(listener);
        ha.setHowlingDetectionSetting(new LorvevelHaHowlingDetectionSetting(true, 300), listener);
        ha.getHowlingDetectionSetting(listener);
        LorvevelSDK.getInst().getLorvevelDeviceControl().getDeviceInfo(listener);
        idleUntil(() -> results.size() == 7);
        assertEquals(Arrays.asList("changed STATUS_SUCCESS HA_VOLUME_LEVEL_SETTING", "read STATUS_SUCCESS HA_VOLUME_LEVEL_SETTING",
                "changed STATUS_SUCCESS SIDETONE_VOLUME_LEVEL_SETTING", "read STATUS_SUCCESS SIDETONE_VOLUME_LEVEL_SETTING",
                "changed STATUS_SUCCESS HA_HOWLING_DETECTION_STATUS", "read STATUS_SUCCESS HA_HOWLING_DETECTION_STATUS",
                "read STATUS_SUCCESS DEVICE_INFO"), results);
        // contents only holds what reads got: entries 0 and 1 are the two volume readings, 2 is
        // the howling setting and 3 is the device list.
        for (int i = 0; i < 2; i++) {
            LorvevelHaVolumeLevelSetting read = (LorvevelHaVolumeLevelSetting) contents.get(i);
            assertTrue(read.getLevelSyncSwitchOnOff() && read.getVolumeSyncSwitchOnOff());
            assertEquals(3, read.getRightLevelIndex());
        }
        LorvevelHaHowlingDetectionSetting howling = (LorvevelHaHowlingDetectionSetting) contents.get(2);
        assertTrue(howling.getEnable());
        assertEquals(300, howling.getSuppressionFrameSize());
        // The device info lists two devices, the agent and the partner.
        assertEquals(2, ((List<?>) contents.get(3)).size());
    }

    /** The audiogram read gives each point's frequency and level as the earbuds store them (NV key 0xEF60). */
    @Test
    public void ab158xAudiogramReadGivesFrequencyAndLevel() throws Exception {
        // Seven points of marker 1, frequency * 100 (4 bytes) and level * 100 (2 bytes), low byte first: 1000 Hz at 25.
        StringBuilder audiogram = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // 0x000186A0 is 100000, which is 1000 Hz times 100; 0x09C4 is 2500, which is a level
            // of 25 times 100.
            audiogram.append("01" + "A0860100" + "C409");
        }
        Map<String, Object> nv = new HashMap<>();
        nv.put("0xEF60", audiogram.toString());
        connectWithPartner("AB1585", nv);
        idleUntil(() -> LorvevelSDK.getInst().getAudioFeatureCapabilities().isHaSupport());
        List<String> results = new CopyOnWriteArrayList<>();
        List<Object> contents = new CopyOnWriteArrayList<>();
        LorvevelSDK.getInst().getLorvevelHaControl().getAudiogramInfo(recorder(results, contents));
        idleUntil(() -> results.size() == 1);
        assertEquals(Arrays.asList("read STATUS_SUCCESS HA_AUDIOGRAM_INFO"), results);
        LorvevelHaAudiogramInfo info = (LorvevelHaAudiogramInfo) contents.get(0);
        // Every point of the left audiogram decodes to the same 1000 Hz at level 25.
        for (LorvevelAudiogramPoint point : info.getLeftAudiogram()) {
            assertEquals(1000, point.getFreq());
            assertEquals(25, point.getLevel());
        }
    }

    /** On AB158x the left and right gestures set together are written, the left ones to NV key 0xF2EF, and the set is answered. */
    @Test
    public void ab158xDynamicGesturesAreWrittenAndAnswered() throws Exception {
        RaceEarbuds earbuds = connectWithPartner("AB1585");
        List<String> results = new CopyOnWriteArrayList<>();
        // Gesture 1 is set on the left and gesture 2 on the right, both with action 1, per the NV
        // check below.
        List<LorvevelGestureSettings> gestures = Arrays.asList(new LorvevelGestureSettings(1, 1), new LorvevelGestureSettings(2, 1));
        LorvevelSDK.getInst().getLorvevelDeviceControl().setDynamicLRGestureStatus(gestures, recorder(results, new ArrayList<>()));
        idleUntil(() -> results.size() == 1);
        assertEquals(Arrays.asList("changed STATUS_SUCCESS DYNAMIC_LR_GESTURE_STATUS"), results);
        // The expected bytes are built by the SDK's own KeyActionUtility after setParam(false,
        // false), from the left gesture only.
        KeyActionUtility.setParam(false, false);
        byte[] left = KeyActionUtility.genKeyStruct(Arrays.asList(new LorvevelGestureInfo(1, 1)));
        // The agent and the partner both hold the left gestures under NV key 0xF2EF.
        assertArrayEquals(left, earbuds.agent.nv.get(0xF2EF));
        assertArrayEquals(left, earbuds.partner.nv.get(0xF2EF));
    }

    /** Saving a custom EQ without its payload is cancelled, and the next flow runs. */
    @Test
    public void savingACustomEqWithoutPayloadIsCancelled() throws Exception {
        connectWithPartner("AB1585");
        List<String> results = new CopyOnWriteArrayList<>();
        // Category 102 with a null payload and saving on.
        LorvevelSDK.getInst().getLorvevelEQControl().setEQSetting(102, null, true, new LorvevelDeviceListener() {
            @Override
            public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                results.add("changed " + code);
            }

            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            }
        });
        // Queued behind the cancelled save, to show that the next flow still runs.
        LorvevelSDK.getInst().getLorvevelDeviceControl().getDeviceInfo(recorder(results, new ArrayList<>()));
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList("changed STATUS_CANCEL", "read STATUS_SUCCESS DEVICE_INFO"), results);
    }

    @Test
    public void ab1562DeviceInfoNamesBothEarbuds() throws Exception {
        connectWithPartner("AB1562");
        List<String> results = new CopyOnWriteArrayList<>();
        List<Object> contents = new CopyOnWriteArrayList<>();
        LorvevelSDK.getInst().getLorvevelDeviceControl().getDeviceInfo(recorder(results, contents));
        idleUntil(() -> results.size() == 1);
        assertEquals(Arrays.asList("read STATUS_SUCCESS DEVICE_INFO"), results);
        // Both earbuds are listed.
        assertEquals(2, ((List<?>) contents.get(0)).size());
    }

    @Test
    public void ab1562RofsVersionOfTheMasterIsTheAgentsAnswer() throws Exception {
        // The FOTA answers are registered before connecting, so the ROFS version read is answered.
        RaceFotaAnswers.register();
        connectWithPartner("AB1562");
        final RofsInfo[] info = new RofsInfo[1];
        // Run on its own thread because the call waits for the device's answer, while the test
        // thread keeps the looper running.
        Thread caller = new Thread(() -> info[0] = ((AB1562FotaControl) LorvevelSDK.getInst().getLorvevelFotaControl())
                .getRofsVersion(DeviceRole.MASTER));
        caller.start();
        idleUntil(() -> !caller.isAlive());
        // A missing result compares as null instead of throwing.
        assertEquals("FS-1", info[0] == null ? null : info[0].getRofsVersion());
    }

    /** The text in hex, padded with zeros to 20 bytes. */
    private static String ascii20(String text) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Characters are written as two uppercase hex digits, and positions past the text are
            // 00; "B-1" gives 422D31 followed by 17 zero bytes.
            hex.append(String.format("%02X", i < text.length() ? (int) text.charAt(i) : 0));
        }
        return hex.toString();
    }

    /** A listener that adds "read|changed code msgID" of each result to results, and what a read got to contents. */
    private static LorvevelDeviceListener recorder(final List<String> results, final List<Object> contents) {
        return new LorvevelDeviceListener() {
            @Override
            public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                results.add("changed " + code + " " + msg.getMsgID());
            }

            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                // The content is added before the result, so once results reaches a count, the
                // content for that read is already in contents.
                contents.add(msg.getMsgContent());
                results.add("read " + code + " " + msg.getMsgID());
            }
        };
    }

    @Test
    public void theSdkControlsEachReadAndWrite() throws Exception {
        // Each earbud's audio path names one EQ group (subset key 0xF234, coefficients 0xF260).
        Map<String, Object> nv = new HashMap<>();
        nv.put("0xF233", "34F2");
        nv.put("0xF234", "0100" + "0100" + "0000" + "60F2");
        // Firmware info (NV key 0xF500): the other earbud's version, then its own, 20 bytes each.
        Map<String, Object> partner = new HashMap<>();
        // Copied, so the agent and the partner get separate NV maps that differ only in 0xF500.
        Map<String, Object> partnerNv = new HashMap<>(nv);
        partnerNv.put("0xF500", ascii20("R-2.1") + ascii20("L-2.0"));
        partner.put("nv", partnerNv);
        Map<String, Object> args = new HashMap<>();
        Map<String, Object> agentNv = new HashMap<>(nv);
        agentNv.put("0xF500", ascii20("L-2.0") + ascii20("R-2.1"));
        args.put("nv", agentNv);
        args.put("partner", partner);
        Map<String, Object> region = new HashMap<>();
        // A region of 3 * 256 = 768 bytes, which the dump listener reports below.
        region.put("region_length", 3 * 256);
        region.put("region_address", "000020");
        args.put("GET_DUMP_REGION_ADDRESS", region);
        // The agent channel, battery and version queries are answered by the MMI and FOTA answers.
        connectWithAnswers(args);

        PEQControl eq = LorvevelSDK.getInst().getLorvevelEQControl();
        List<String> results = new CopyOnWriteArrayList<>();
        List<Object> contents = new CopyOnWriteArrayList<>();
        LorvevelDeviceListener listener = recorder(results, contents);
        eq.getAllEQSettings(listener);
        idleUntil(() -> results.size() == 1);
        assertEquals("read STATUS_SUCCESS PEQ_INFO", results.get(0));
        List<?> categories = (List<?>) contents.get(0);
        // The one group held in the NV keys is listed as category 1.
        assertEquals(1, categories.size());
        assertEquals(1, ((LorvevelEQSettings) categories.get(0)).getCategoryId());

        // Selecting category 1 with no payload and no save succeeds; compare the cancelled save of
        // a payload-less custom EQ.
        eq.setEQSetting(1, null, false, listener);
        idleUntil(() -> results.size() == 2);
        assertEquals("changed STATUS_SUCCESS PEQ_INFO", results.get(1));

        // The hearing-aid control writes the hear-through switch and reads it back.
        HAControl ha = LorvevelSDK.getInst().getLorvevelHaControl();
        ha.setHearThroughSwitchOnOff(1, listener);
        idleUntil(() -> results.size() == 3);
        assertEquals("changed STATUS_SUCCESS HEAR_THROUGH_SWITCH", results.get(2));
        ha.getHearThroughSwitchOnOff(listener);
        idleUntil(() -> results.size() == 4);
        assertEquals("read STATUS_SUCCESS HEAR_THROUGH_SWITCH", results.get(3));
        // contents[0] is the EQ list, so the hear-through read is entry 1 and reads back the 1
        // written.
        assertEquals(1, contents.get(1));

        // The device control of the chip (AB1568): battery and device info read, the name set.
        LorvevelDeviceControl device = LorvevelSDK.getInst().getLorvevelDeviceControl();
        device.getBatteryInfo(listener);
        idleUntil(() -> results.size() == 5);
        assertEquals("read STATUS_SUCCESS BATTERY_STATUS", results.get(4));
        device.getDeviceInfo(listener);
        idleUntil(() -> results.size() == 6);
        assertEquals("read STATUS_SUCCESS DEVICE_INFO", results.get(5));
        // Entry 2 is the battery read and entry 3 is the device list.
        List<?> devices = (List<?>) contents.get(3);
        assertEquals(2, devices.size());
        // The first listed device is the agent at ADDRESS.
        assertEquals(ADDRESS, ((LorvevelDevice) devices.get(0)).getTargetAddr());
        assertEquals(100, ((LorvevelDevice) devices.get(0)).getBatteryInfo());
        device.setDeviceName("Buds", listener);
        idleUntil(() -> results.size() == 7);
        assertEquals("changed STATUS_SUCCESS DEVICE_NAME", results.get(6));

        // ANC: a pass-through filter with its gain set, then read back.
        LorvevelAncSettings anc = new LorvevelAncSettings();
        anc.setFilter(LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal());
        anc.setGain(2.5);
        device.setAncSetting(anc, false, listener);
        // The set and the read are queued back to back, and the read sees the values that were
        // set.
        device.getAncSetting(listener);
        idleUntil(() -> results.size() == 9);
        assertEquals(Arrays.asList("changed STATUS_SUCCESS ANC_STATUS", "read STATUS_SUCCESS ANC_STATUS"), results.subList(7, 9));
        // The ANC read gives a list, and its first entry is checked.
        LorvevelAncSettings ancRead = (LorvevelAncSettings) ((List<?>) contents.get(4)).get(0);
        assertEquals(LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal(), ancRead.getFilter());
        // The gain 2.5 is read back within 1e-9.
        assertEquals(2.5, ancRead.getGain(), 1e-9);

        // A custom EQ (category 102) saved on both earbuds is listed after the preset.
        LorvevelEQPayload custom = new LorvevelEQPayload();
        custom.setSampleRate(48000);
        LorvevelEQPayload.EQIDParam band = new LorvevelEQPayload.EQIDParam();
        band.setFrequency(1000);
        band.setGainValue(6);
        band.setQValue(2);
        band.setBandType(2);
        custom.getIirParams().add(band);
        // Saved on the earbuds with the band at 1000 Hz, gain 6 and Q 2.
        eq.setEQSetting(102, custom, true, listener);
        eq.getAllEQSettings(listener);
        idleUntil(() -> results.size() == 11);
        assertEquals(Arrays.asList("changed STATUS_SUCCESS PEQ_INFO", "read STATUS_SUCCESS PEQ_INFO"), results.subList(9, 11));
        // Entry 5: the preset is listed first and the saved custom category second.
        categories = (List<?>) contents.get(5);
        assertEquals(2, categories.size());
        assertEquals(102, ((LorvevelEQSettings) categories.get(1)).getCategoryId());

        // The log-dump manager: where the offline log lies read, the online log switched on and off.
        LorvevelDumpMgr dump = LorvevelSDK.getInst().getLorvevelLogDumpMgr();
        List<String> calls = new CopyOnWriteArrayList<>();
        dump.addListener("test", EarbudsLink.recorder(LorvevelDumpListener.class, calls));
        dump.queryDumpLogAddress(DumpTypeEnum.Offline_Log, 0);
        idleUntil(() -> !calls.isEmpty());
        // The length 768 and the start address, read from the hex "000020" as 0x200000.
        assertEquals("onUpdateDumpAddrLength [768, " + 0x200000 + ", Offline_Log, 0]", calls.get(0));
        dump.startOnlineDump();
        // The online dump is switched on once StageOnlineDump reports success.
        idleUntil(() -> calls.contains("onRespSuccess [StageOnlineDump]"));
        assertTrue(calls.toString(), calls.contains("onRespSuccess [StageOnlineDump]"));
        // Switching the dump off is not awaited; tearDown destroys the activity, which ends the
        // SDK.
        dump.stopOnlineDump();
    }
}
