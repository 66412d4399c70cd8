package com.lorvevel.libfota1562;

import static com.lorvevel.libfota155x.FotaImages.content;
import static com.lorvevel.libfota155x.FotaImages.failures;
import static com.lorvevel.libfota155x.FotaImages.image;
import static com.lorvevel.libfota155x.FotaImages.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.model.MgrFotaData;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetVersionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_05_CommitRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.SppLinkParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.velvivan.easleep.devices.RaceEarbuds;
import tech.velvivan.easleep.devices.RaceFotaAnswers;

/** AB1562 updates through LorvevelFotaMgrEx1562 against the earbuds stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LorvevelFotaMgrEx1562Test {
    /** Each test its own earbuds' address, so no socket of an earlier test is in the way. */
    private static int sPlaced = 0;
    private final String ADDRESS = String.format("00:11:22:33:46:%02X", ++sPlaced);
    private static final int START = 0x100000;

    private LorvevelLinker linker;
    private LorvevelFotaMgrEx1562 mgr;
    private RaceEarbuds earbuds;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> infos = new CopyOnWriteArrayList<>();

    private void place(boolean pair) throws Exception {
        RaceFotaAnswers.register();
        Map<String, Object> args = new HashMap<>();
        args.put("version", "3.1.7");
        Map<String, Object> nv = new HashMap<>();
        nv.put("0xF2B5", "0002");
        args.put("nv", nv);
        if (pair) {
            Map<String, Object> partner = new HashMap<>();
            partner.put("version", "3.1.6");
            args.put("partner", partner);
        }
        earbuds = RaceEarbuds.place(ADDRESS, args);
        Handler handler = new Handler(Looper.getMainLooper());
        linker = new LorvevelLinker(RuntimeEnvironment.getApplication(), handler);
        mgr = new LorvevelFotaMgrEx1562(ADDRESS, linker, new SppLinkParam(ADDRESS), handler);
        mgr.addLorvevelFotaListener("test", new LorvevelFotaExListener1562() {
            public void onAgentChannelReceived(boolean isRightSide) { }
            public void onCompleted() { events.add("completed"); }
            public void onDeviceRebooted() { events.add("rebooted"); }
            public void onFailed(int stageEnum, int errorEnum) { events.add("failed " + stageEnum + "/" + errorEnum); }
            public void onProgressChanged(int role, int progress) { events.add("progress " + role + " " + progress); }
            public void onTransferCompleted() { events.add("transferred"); }
        });
        mgr.addListener("test", new Lorvevel1562FotaListener() {
            public void onSingleFotaInfoUpdated(FotaSingleInfo info) { infos.add(info); }
            public void onDualFotaInfoUpdated(FotaDualInfo info) { infos.add(info); }
            public void onAvailableDualActionUpdated(FotaDualActionEnum action) { }
            public void onAvailableSingleActionUpdated(FotaSingleActionEnum action) { }
            public void notifyError(int stage, int errorCode, String message) { }
            public void notifyCompleted(String msg) { }
            public void notifyInterrupted(String msg) { }
            public void onProgressUpdated(String tag, int a, int b, int c, int d) { }
            public void notifyStatus(String msg) { }
            public void onFileSystemVersionReceived(AgentPartnerEnum role, String version) { }
            public void onFileSystemTypeReceived(boolean isCrcAes256FileSystem) { }
            public void onBatteryStatusReceived(byte role, int batteryLevel) { }
        });
    }

    @After
    public void tearDown() {
        if (mgr != null) {
            mgr.destroy();
            linker.releaseAllResource();
        }
    }

    @Test
    public void singleDeviceUpdateWritesTheImageAndEndsInCommit() throws Exception {
        place(false);
        byte[] bin = content(0x1300, 2);
        mgr.setFilePath(image("single", bin), null);
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        assertEquals(new ArrayList<String>(), failures(events));
        assertArrayEquals(bin, earbuds.agent.flash.read(START, bin.length));
        assertTrue(events.contains("progress 0 100"));
        mgr.startCommitProcess();
        waitFor(() -> RaceFotaAnswers.of(earbuds).commits == 1 && events.contains("completed"));
        assertEquals(1, RaceFotaAnswers.of(earbuds).commits);
    }

    @Test
    public void twoDeviceUpdateWritesEachImageThroughTheAgentAndEndsInCommit() throws Exception {
        place(true);
        byte[] right = content(0x1100, 1);
        byte[] left = content(0x1100, 4);
        mgr.setFilePath(image("right", right), image("left", left), null);
        mgr.start(new SppLinkParam(ADDRESS), 30, false, true, true);
        waitFor(() -> events.contains("transferred") || !failures(events).isEmpty());
        assertEquals(new ArrayList<String>(), failures(events));
        // The agent's audio channel setting 2 makes it the right earbud.
        assertArrayEquals(right, earbuds.agent.flash.read(START, right.length));
        assertArrayEquals(left, earbuds.partner.flash.read(START, left.length));
        assertTrue(events.contains("progress 1 100"));
        mgr.startCommitProcess();
        waitFor(() -> RaceFotaAnswers.of(earbuds).commits == 2);
        assertEquals(2, RaceFotaAnswers.of(earbuds).commits);
    }

    @Test
    public void cancelStopsTheUpdateAndReportsUserCancelled() throws Exception {
        place(false);
        mgr.setFilePath(image("single", content(0x4000, 3)), null);
        mgr.start(new SppLinkParam(ADDRESS), 30, false, false, true);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("progress 0")));
        mgr.cancel();
        waitFor(() -> !failures(events).isEmpty());
        assertEquals(1, RaceFotaAnswers.of(earbuds).cancels);
        assertEquals("failed " + FotaStageEnum.Unknown.ordinal() + "/" + FotaErrorEnum.USER_CANCELLED.ordinal(), failures(events).get(0));
        assertTrue(!events.contains("transferred"));
    }

    @Test
    public void relayedStagesTakeOnlyThePartnersAnswerToTheirCommand() {
        Lorvevel1562FotaMgr base = new Lorvevel1562FotaMgr(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        FotaStage version = new FotaStage_00_GetVersionRelay(base, new byte[]{(byte) 0xFF});
        version.genRacePackets();
        byte[] ack = RaceEarbuds.packet(0x05, 0x5B, 0x0D01, new byte[]{0});
        byte[] other = relayed(RaceEarbuds.packet(0x05, 0x5D, 0x1C0A, new byte[]{0}));
        byte[] answer = relayed(RaceEarbuds.packet(0x05, 0x5D, 0x1C07, new byte[]{0, 1, (byte) 0xFF, 3, '1', '.', '2'}));
        assertFalse(version.handleResp(0x0D01, ack, 0x5B));
        assertFalse(version.handleResp(0x0D01, other, 0x5D));
        assertTrue(version.handleResp(0x0D01, answer, 0x5D));
        assertTrue(version.isCompleted());
        assertEquals("1.2", MgrFotaData.getInstance().dualInfo.partnerVersion);

        // The commit is acknowledged by the relay command's own reply: 0xD0 counts as done, 21
        // is a low battery.
        FotaStage commit = new FotaStage_05_CommitRelay(base);
        commit.genRacePackets();
        assertTrue(commit.handleResp(0x0D01, RaceEarbuds.packet(0x05, 0x5B, 0x0D01, new byte[]{(byte) 0xD0}), 0x5B));
        assertTrue(commit.isCompleted());
        commit.handleResp(0x0D01, RaceEarbuds.packet(0x05, 0x5B, 0x0D01, new byte[]{21}), 0x5B);
        assertEquals(FotaErrorEnum.BATTERY_LOW, commit.errorCode);
        assertFalse(FotaStage.gIsDoingCommit);
    }

    /** The partner's answer as the agent relays it: 0x5D 0x0D01 [Type, Id, answer]. */
    private static byte[] relayed(byte[] inner) {
        byte[] payload = new byte[2 + inner.length];
        payload[0] = 5;
        payload[1] = 1;
        System.arraycopy(inner, 0, payload, 2, inner.length);
        return RaceEarbuds.packet(0x05, 0x5D, 0x0D01, payload);
    }

    @Test
    public void dualQueryReportsBothVersionsAndStates() throws Exception {
        place(true);
        mgr.start(new SppLinkParam(ADDRESS), 30, false, true, true);
        waitFor(() -> !infos.isEmpty());
        FotaDualInfo info = (FotaDualInfo) infos.get(0);
        assertEquals("3.1.7", info.agentVersion);
        assertEquals("3.1.6", info.partnerVersion);
        assertEquals(2, info.agentAudioChannelSetting);
        assertEquals("FF FF", info.partnerFotaState);
    }

}
