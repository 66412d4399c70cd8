/*
 * Reads a log region and an online log through LorvevelDumpMgr over EarbudsLink, and checks how
 * the minidump status query ends when a key reply is empty or unreadable. Listener calls are
 * recorded as "name [args]" strings in calls, and each test waits on those strings. Files the
 * manager writes through MediaStore are captured by output streams registered on the content
 * resolver by row id.
 */
package com.lorvevel.liblogdump;

import static com.lorvevel.EarbudsLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvevel.EarbudsLink;
import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.velvivan.easleep.devices.RaceEarbuds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LorvevelDumpMgrTest {
    /**
     * Flash address where the log is programmed; the address query is expected to report it back.
     */
    private static final int LOG_ADDRESS = 0x00200000;
    /** The chip family whose earbuds answer a key read with the key id alone, no length or value. */
    private static final String KEY_ID_ONLY = "AB1562S";

    static {
        // Runs when the class loads, before any test; for this chip the reply is a zero byte
        // followed by the first two payload bytes, echoing the key id.
        RaceEarbuds.respond(KEY_ID_ONLY, 0x0A0C, (bud, cmd, out) -> out.reply(new byte[]{0, cmd.payload[0], cmd.payload[1]}));
    }

    /** Earbuds of the chip at the address, and a dump manager over the link to them that records its calls. */
    private static LorvevelDumpMgr connect(String chipName, List<String> calls) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("chipName", chipName);
        EarbudsLink link = new EarbudsLink(args);
        return new LorvevelDumpMgr(EarbudsLink.ADDRESS, link.host,
                EarbudsLink.recorder(LorvevelDumpListener.class, calls), link.param,
                RuntimeEnvironment.getApplication(), link.handler);
    }

    @Test
    public void readsTheLogRegionIntoAFileAndStartsAndStopsTheOnlineLog() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("chipName", "AB1585");
        Map<String, Object> region = new HashMap<>();
        // 3 * 256 = 768 bytes, three pages.
        region.put("region_length", 3 * 256);
        region.put("region_address", "000020");
        args.put("GET_DUMP_REGION_ADDRESS", region);
        EarbudsLink link = new EarbudsLink(args);
        byte[] log = new byte[3 * 256];
        for (int i = 0; i < log.length; i++) {
            log[i] = (byte) (i * 7);
        }
        link.earbuds.agent.flash.program(LOG_ADDRESS, log);
        // The parsers write through MediaStore: the n-th file inserted gets the n-th stream.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Row ids start at 1, so the first file inserted gets id 1 and the second id 2.
        shadowOf(resolver).setNextDatabaseIdForInserts(1);
        Uri files = MediaStore.Files.getContentUri("external");
        ByteArrayOutputStream dumpFile = new ByteArrayOutputStream();
        ByteArrayOutputStream onlineFile = new ByteArrayOutputStream();
        // The dump file must be inserted before the online log file, which is why startDump comes
        // before startOnlineLogger.
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(files, 1), dumpFile);
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(files, 2), onlineFile);
        List<String> calls = new CopyOnWriteArrayList<>();
        LorvevelDumpMgr mgr = new LorvevelDumpMgr(EarbudsLink.ADDRESS, link.host,
                EarbudsLink.recorder(LorvevelDumpListener.class, calls), link.param,
                RuntimeEnvironment.getApplication(), link.handler);

        // Where the offline log lies: its length, then its address.
        mgr.queryDumpLogAddress(DumpTypeEnum.Offline_Log, 0);
        waitFor(() -> !calls.isEmpty());
        // 768 is the region length, and LOG_ADDRESS appears in decimal as 2097152.
        assertEquals("onUpdateDumpAddrLength [768, " + LOG_ADDRESS + ", Offline_Log, 0]", calls.get(0));

        mgr.startDump(LOG_ADDRESS, log.length, "dump", "minidump", true, 1);
        // 768 bytes are three 256-byte pages, so three StageReadPage successes; a stop or timeout
        // ends the wait early.
        waitFor(() -> calls.stream().filter(c -> c.equals("onRespSuccess [StageReadPage]")).count() == 3
                || calls.stream().anyMatch(c -> c.startsWith("onStopped") || c.startsWith("onResponseTimeout")));
        // The dump is stopped before dumpFile's bytes are read.
        mgr.stopDump();
        assertArrayEquals(log, dumpFile.toByteArray());

        mgr.startOnlineLogger("online", "online.log");
        mgr.startOnlineDump();
        // AB1585 is the chip name the earbuds were placed with.
        waitFor(() -> calls.contains("onUpdateLog [online log on, AB1585\n]"));
        mgr.stopOnlineDump();
        waitFor(() -> calls.contains("onUpdateLog [online log off\n]"));
        mgr.stopOnlineLogger();
        String written = new String(onlineFile.toByteArray(), StandardCharsets.US_ASCII);
        // The file holds the on line and ends with the off line.
        assertTrue(written, written.contains("online log on, AB1585\n") && written.endsWith("online log off\n"));
    }

    @Test
    public void stopsWhenTheMinidumpStatusKeyIsEmpty() throws Exception {
        // The earbuds answer NV key reads by id; a key never written reads back empty.
        Class.forName("tech.velvivan.easleep.devices.MmiEarbudsAnswers");
        List<String> calls = new CopyOnWriteArrayList<>();
        // AB1562 earbuds answer the status key read with an empty value, which stops the stage.
        LorvevelDumpMgr mgr = connect("AB1562", calls);

        mgr.queryMinidumpStatus1562();
        waitFor(() -> calls.stream().anyMatch(c -> c.startsWith("onStopped")));
        assertTrue(calls.toString(), calls.contains("onStopped [StageQueryMinidumpStatus1562]"));
    }

    @Test
    public void aReplyTheStageCannotReadEndsInATimeout() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The key-id-only reply cannot be read by the stage, which ends in a single timeout with
        // no other call.
        LorvevelDumpMgr mgr = connect(KEY_ID_ONLY, calls);

        mgr.queryMinidumpStatus1562();
        waitFor(() -> !calls.isEmpty());
        assertEquals("[onResponseTimeout [StageQueryMinidumpStatus1562]]", calls.toString());
    }
}
