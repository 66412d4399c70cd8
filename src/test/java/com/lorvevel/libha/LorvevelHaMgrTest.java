/*
 * Writes one hearing-aid setting with an HaStage and reads it back with a second, through
 * LorvevelHaMgr over an EarbudsLink with default values. Both stages are queued in order, and each
 * completion callback and listener call appends to calls, so one list checks both order and data.
 */
package com.lorvevel.libha;

import static com.lorvevel.EarbudsLink.waitFor;
import static org.junit.Assert.assertEquals;

import com.lorvevel.EarbudsLink;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.libutils.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LorvevelHaMgrTest {
    /**
     * Both stages name this config type, so the read returns what the write sent.
     */
    private static final short AEA_CONFIGURATION = 0x0009;

    @Test
    public void writesAHearingAidSettingAndReadsItBack() throws Exception {
        EarbudsLink link = new EarbudsLink(new HashMap<>());
        List<String> calls = new CopyOnWriteArrayList<>();
        LorvevelHaMgr mgr = new LorvevelHaMgr(EarbudsLink.ADDRESS, link.host, link.param, link.handler);
        // The recorder turns each listener call into "name [args]", as the expected string shows.
        mgr.addListener("test", EarbudsLink.recorder(LorvevelHaListener.class, calls));
        mgr.setMgrStopWhenFail(true);

        HaStage set = new HaStage(mgr, RuntimeEnvironment.getApplication(), "SET_HA_CONFIG");
        set.setRequestUInt16("config_type", AEA_CONFIGURATION);
        set.setRequestArray("data", new byte[]{0x0D, (byte) 0xFF, 0x00});
        set.onSendCompletion((status, stage) -> calls.add("set " + status));
        HaStage get = new HaStage(mgr, RuntimeEnvironment.getApplication(), "GET_HA_CONFIG");
        get.setRequestUInt16("config_type", AEA_CONFIGURATION);
        get.onSendCompletion((status, stage) -> {
            try {
                // byte2HexStr turns {0x0D, 0xFF, 0x00} into "0DFF00", as asserted.
                calls.add("get " + Converter.byte2HexStr(stage.getResponseArray("data")));
            } catch (Exception e) {
                calls.add("get failed " + e);
            }
        });
        mgr.sendCmd(set);
        mgr.sendCmd(get);
        // startsWith("on") is case-sensitive, so OnRespSuccess does not end the wait early, while
        // a lowercase on… callback does.
        waitFor(() -> calls.size() >= 4 || calls.stream().anyMatch(c -> c.startsWith("on")));

        // Each stage's completion callback comes before the manager's OnRespSuccess for it, and
        // set finishes before get.
        assertEquals("[set 0, OnRespSuccess [Stage_CommonXml_SET_HA_CONFIG], get 0DFF00,"
                + " OnRespSuccess [Stage_CommonXml_GET_HA_CONFIG]]", calls.toString());
    }
}
