/*
 * Drives LorvevelAncMgr over an EarbudsLink and checks which LorvevelAncListener callbacks each
 * ANC and detection command produces, using a recorder. The first test sends a chain of commands
 * to the default earbuds and compares the callbacks in order, with OnRespSuccess entries left out
 * except for one check. The second test places earbuds of the chip family whose 0x0E06 reply is
 * fixed in the static block, so an ANC-on request gets an ANC-off answer and the manager stops.
 */
package com.lorvevel.libanc;

import static com.lorvevel.EarbudsLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvevel.EarbudsLink;
import com.lorvevel.libanc.stage.AncStageAncOff;
import com.lorvevel.libanc.stage.AncStageGetAncStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.velvivan.easleep.devices.RaceEarbuds;

@RunWith(RobolectricTestRunner.class)
public class LorvevelAncMgrTest {
    /** The chip family whose earbuds answer ANC on as if it were ANC off (no other test places it). */
    private static final String ANSWERS_OFF = "AB1563";

    static {
        // ANC: [status, 0x0B (off), 1] whatever was asked.
        RaceEarbuds.respond(ANSWERS_OFF, 0x0E06, (bud, cmd, out) -> out.reply(new byte[]{0, 0x0B, 1}));
    }

    @Test
    public void turnsAncOnAndOffReadingItsStatusAndSetsAndReadsDetections() throws Exception {
        EarbudsLink link = new EarbudsLink(new HashMap<>());
        // Copy-on-write, so the wait condition can stream the list and the loop below can iterate
        // it while callbacks are still being appended.
        List<String> calls = new CopyOnWriteArrayList<>();
        LorvevelAncMgr mgr = new LorvevelAncMgr(EarbudsLink.ADDRESS, link.host,
                EarbudsLink.recorder(LorvevelAncListener.class, calls), link.param, link.handler);
        // With stop-on-fail set, a failing stage ends the manager with an onStopped callback,
        // which is one of the ways the wait below can end.
        mgr.setMgrStopWhenFail(true);

        // Filter 2 turns ANC on; in the expected list this shows up as OnAncTurnOn [0], and the
        // status read that follows reports [2, 100].
        mgr.setAncFilter(2);
        mgr.sendCmd(new AncStageGetAncStatus(mgr));
        mgr.sendCmd(new AncStageAncOff(mgr));
        mgr.sendCmd(new AncStageGetAncStatus(mgr));
        mgr.setWindDetectionStatus(true);
        mgr.getWindDetectionStatus();
        mgr.setAdaptiveEqDetectionStatus(1);
        mgr.getAdaptiveEqDetectionStatus();
        // The wait ends once both adaptive-EQ notifications have arrived, or earlier on any
        // callback starting with lower-case "on", such as onStopped. OnAncTurnOn and OnRespSuccess
        // start with a capital O, so they do not end it.
        waitFor(() -> calls.stream().filter(c -> c.startsWith("notifyAdaptiveEqDetectionStatus")).count() == 2
                || calls.stream().anyMatch(c -> c.startsWith("on")));

        List<String> results = new CopyOnWriteArrayList<>();
        for (String c : calls) {
            if (!c.startsWith("OnRespSuccess")) {
                results.add(c);
            }
        }
        // Callbacks keep the order of the commands: the status read after the filter gives [2,
        // 100], the one after the off stage gives [0, 100], and each detection's set and get both
        // notify [0, 1].
        assertEquals("[OnAncTurnOn [0], notifyAncStatus [2, 100], notifyAncStatus [0, 100],"
                + " notifyWindDetectionStatus [0, 1], notifyWindDetectionStatus [0, 1],"
                + " notifyAdaptiveEqDetectionStatus [0, 1], notifyAdaptiveEqDetectionStatus [0, 1]]", results.toString());
        // Success callbacks were dropped from results, so the off stage's success is checked
        // against the full list.
        assertTrue(calls.contains("OnRespSuccess [AncStageAncOff]"));
    }

    @Test
    public void failsAnAncOnAnsweredAsAnotherCommand() throws Exception {
        Map<String, Object> args = new HashMap<>();
        // Choosing this chip name makes the earbuds answer with the 0x0E06 responder registered in
        // the static block.
        args.put("chipName", ANSWERS_OFF);
        EarbudsLink link = new EarbudsLink(args);
        List<String> calls = new CopyOnWriteArrayList<>();
        LorvevelAncMgr mgr = new LorvevelAncMgr(EarbudsLink.ADDRESS, link.host,
                EarbudsLink.recorder(LorvevelAncListener.class, calls), link.param, link.handler);
        mgr.setMgrStopWhenFail(true);

        mgr.setAncFilter(2);
        // Any first callback ends the wait; the assertion then requires it to be the only one.
        waitFor(() -> !calls.isEmpty());
        // The ANC-on is answered as off, so with stop-on-fail the only callback is onStopped
        // naming AncStageAncOn, and no OnAncTurnOn is recorded.
        assertEquals("[onStopped [AncStageAncOn]]", calls.toString());
    }
}
