/*
 * Runs LorvevelPeqMgr against earbuds reached through EarbudsLink, whose NV keys hold one EQ group
 * (budWithOneGroup). The anonymous listener turns each callback into an entry in events (the
 * action, an "error" or "timeout" string, or the loaded UI data), and the tests wait on that list
 * with EarbudsLink.waitFor. Tests remove entries as they check them, so each later wait sees only
 * new results. A static responder makes the REFUSING_SETTINGS chip refuse module settings, and
 * tests that place it check how the refusal is reported.
 */
package com.lorvevel.libpeq;

import static com.lorvevel.EarbudsLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorvevel.EarbudsLink;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.libutils.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.velvivan.easleep.devices.RaceEarbuds;

@RunWith(RobolectricTestRunner.class)
public class LorvevelPeqMgrTest {
    /**
     * Copy-on-write, because the listener appends while the test thread reads and removes entries.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Completions add the action itself and errors add "error <action>", so a test can assert the
     * whole sequence as one list or string.
     */
    private final LorvevelPeqListener listener = new LorvevelPeqListener() {
        @Override
        public void OnActionCompleted(LorvevelPeqMgr.Action action) {
            events.add(action);
        }

        @Override
        public void OnActionError(LorvevelPeqMgr.Action action) {
            events.add("error " + action);
        }

        @Override
        public void OnLoadBackupPeqSubContent() {
        }

        @Override
        public void OnLoadPeqUiData(PeqUiDataStru uiData) {
            // The loaded UI data is added before the LoadUiData completion, which the load test
            // relies on to find it first.
            events.add(uiData);
        }

        @Override
        public void OnLoadPeqUiExtData(PeqUiExtDataStru extData) {
        }

        @Override
        public void OnResponseTimeout(String stageName) {
            events.add("timeout " + stageName);
        }
    };

    /** The chip family whose earbuds refuse every module setting (no other test places it). */
    private static final String REFUSING_SETTINGS = "AB1561";

    static {
        // Module set: [module, status 1].
        RaceEarbuds.respond(REFUSING_SETTINGS, 0x0900, (bud, cmd, out) ->
                out.reply(new byte[]{cmd.payload[0], cmd.payload[1], 1}));
    }

    /** The audio path names subset key 0xF234, which holds one default group (coefficients 0xF260). */
    private static Map<String, Object> budWithOneGroup() {
        Map<String, Object> nv = new HashMap<>();
        // The agent's and the partner's values are the same, and each test builds its own maps
        // from this method.
        nv.put("0xF233", "34F2");
        nv.put("0xF234", "0100" + "0100" + "0000" + "60F2");
        Map<String, Object> bud = new HashMap<>();
        bud.put("nv", nv);
        return bud;
    }

    @Test
    public void readsAGroupThenChangesAndSavesItOnBothEarbudsAndLoadsItThroughTheRelay() throws Exception {
        Map<String, Object> args = budWithOneGroup();
        args.put("partner", budWithOneGroup());
        EarbudsLink link = new EarbudsLink(args);
        // The manager reports through the shared listener, so events collects every result of the
        // test.
        LorvevelPeqMgr mgr = new LorvevelPeqMgr(EarbudsLink.ADDRESS, link.host, listener, link.param, link.handler);
        mgr.setMgrStopWhenFail(true);

        mgr.getPeqGroupNum();
        waitFor(() -> !events.isEmpty());
        // Removing the entry leaves events empty again, so the next wait needs a new callback.
        assertEquals(LorvevelPeqMgr.Action.GetPEQGroupNum, events.remove(0));
        // The single group in the NV keys is counted as the one default group.
        assertEquals(1, mgr.getPeqDefaultGroupNum());

        // Ten bands, of which only the first has a gain (6); the other nine are zero.
        PeqBandInfo[] bands = new PeqBandInfo[10];
        bands[0] = new PeqBandInfo((byte) 2, 1000, 500, 6, (byte) 1);
        for (int i = 1; i < bands.length; i++) {
            bands[i] = new PeqBandInfo((byte) 2, 0, 0, 0, (byte) 0);
        }
        PeqUiDataStru ui = new PeqUiDataStru(bands);
        ui.setMasterGain(-1.5);
        ui.setAutoRescale(true);
        // The update targets both earbuds with saving on, and passes index 2, which getPEQIdx
        // returns afterwards.
        mgr.UpdateAndSavePeqData(0, ui, null, LorvevelPeqMgr.TargetDeviceEnum.DUAL, true, (byte) 2, Arrays.asList((byte) 0));
        waitFor(() -> !events.isEmpty());
        assertEquals(LorvevelPeqMgr.Action.UpdateAndSave, events.remove(0));
        assertEquals(2, mgr.getPEQIdx());
        for (RaceEarbuds.Earbud bud : new RaceEarbuds.Earbud[]{link.earbuds.agent, link.earbuds.partner}) {
            // Each earbud holds the UI data byte for byte under NV key 0xEF00.
            assertArrayEquals(ui.getRaw(), bud.nv.get(0xEF00));
            // Two rates, each with its id, its size and the five coefficients of the one band.
            byte[] coef = bud.nv.get(0xF260 + 28);
            assertNotNull(coef);
            // 4 + 2 * (4 + 10) = 32 bytes.
            assertEquals(4 + 2 * (4 + 10), coef.length);
            // The first byte counts the rates, so it is 2.
            assertEquals(2, coef[0]);
        }

        // CLIENT is the target here, so the data read back comes from the partner through the
        // relay.
        mgr.loadPeqUiData(0, LorvevelPeqMgr.TargetDeviceEnum.CLIENT);
        // Two entries are expected: the loaded UI data, then the LoadUiData completion.
        waitFor(() -> events.size() >= 2);
        PeqUiDataStru loaded = (PeqUiDataStru) events.get(0);
        assertEquals(LorvevelPeqMgr.Action.LoadUiData, events.get(1));
        // The data read back matches what was saved, byte for byte.
        assertArrayEquals(ui.getRaw(), loaded.getRaw());
        assertEquals(2.0, loaded.getPeqBandInfoList().get(0).getQ(), 1e-6);
    }

    @Test
    public void reportsARefusedGroupIndexAsAnError() throws Exception {
        Map<String, Object> args = budWithOneGroup();
        // Earbuds of the chip whose module-set answers carry status 1.
        args.put("chipName", REFUSING_SETTINGS);
        EarbudsLink link = new EarbudsLink(args);
        LorvevelPeqMgr mgr = new LorvevelPeqMgr(EarbudsLink.ADDRESS, link.host, listener, link.param, link.handler);
        mgr.setMgrStopWhenFail(true);

        mgr.setPeqGroupIdx((byte) 1);
        waitFor(() -> !events.isEmpty());
        // Only the error is reported: there is no completion and no timeout.
        assertEquals("[error SetPEQGroupIdx]", events.toString());
    }

    @Test
    public void reportsAnUpdateWithNoPathToUpdateAndNothingToSaveAsCompleted() throws Exception {
        EarbudsLink link = new EarbudsLink(budWithOneGroup());
        LorvevelPeqMgr mgr = new LorvevelPeqMgr(EarbudsLink.ADDRESS, link.host, listener, link.param, link.handler);
        mgr.setMgrStopWhenFail(true);

        PeqBandInfo[] bands = new PeqBandInfo[10];
        for (int i = 0; i < bands.length; i++) {
            // Every band has zero gain.
            bands[i] = new PeqBandInfo((byte) 2, 1000, 500, 0, (byte) 0);
        }
        // Agent only, with saving off and an empty list, so the update ends with no writes at all.
        mgr.UpdateAndSavePeqData(0, new PeqUiDataStru(bands), null, LorvevelPeqMgr.TargetDeviceEnum.AGENT, false, (byte) 1, new ArrayList<>());
        waitFor(() -> !events.isEmpty());
        // The list holds exactly one completion and no error.
        assertEquals(Arrays.asList(LorvevelPeqMgr.Action.UpdateAndSave), events);
    }

    @Test
    public void savesUiExtDataOnBothEarbudsWithTheGainInHundredths() throws Exception {
        Map<String, Object> args = budWithOneGroup();
        args.put("partner", budWithOneGroup());
        EarbudsLink link = new EarbudsLink(args);
        LorvevelPeqMgr mgr = new LorvevelPeqMgr(EarbudsLink.ADDRESS, link.host, listener, link.param, link.handler);
        mgr.setMgrStopWhenFail(true);

        PeqUiExtDataStru ext = new PeqUiExtDataStru();
        ext.setCategoryID(101);
        ext.setPayloadID(1);
        ext.setSampleRate(48000);
        ext.setBandCount((short) 10);
        // 2.57 is expected to be stored as 257 hundredths.
        ext.setMasterGain(2.57f);
        mgr.updateUiExtData(0, ext, LorvevelPeqMgr.TargetDeviceEnum.DUAL);
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList(LorvevelPeqMgr.Action.UpdateUiExtData), events);
        for (RaceEarbuds.Earbud bud : new RaceEarbuds.Earbud[]{link.earbuds.agent, link.earbuds.partner}) {
            byte[] saved = bud.nv.get(0xEF10);
            // The whole ext record is saved under NV key 0xEF10 on both earbuds.
            assertArrayEquals(ext.getRaw(), saved);
            // The gain sits at offsets 14 to 17 as a little-endian int; 2.57 * 100 reads back as
            // 257.
            assertEquals(257, Converter.bytesToInt32(Arrays.copyOfRange(saved, 14, 18)));
        }
    }
}
