package com.lorvevel.libbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorvevel.libbase.RaceCommand.xml.CommandFactory;
import com.lorvevel.libbase.RaceCommand.xml.SlicePackFormat;
import com.lorvevel.libbase.RaceCommand.xml.SliceProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The command definitions the app ships, as the stages read them. */
@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {

    @Test
    public void everyCommandHasItsOwnIdAndAResponseFromTheFirstByte() throws Exception {
        CommandFactory factory = CommandFactory.getDefaultCommandFactory(RuntimeEnvironment.getApplication());
        String xml = new String(Files.readAllBytes(Paths.get("src/main/assets/RaceCommand.xml")), StandardCharsets.UTF_8);
        Matcher names = Pattern.compile("<command name=\"([A-Z_0-9]+)\"").matcher(xml);
        Set<Integer> ids = new HashSet<>();
        int count = 0;
        while (names.find()) {
            count++;
            SlicePackFormat request = factory.getCommand(names.group(1));
            SlicePackFormat response = factory.getResponse(names.group(1));
            int id = Integer.parseInt(request.getSlice("race_id").value.replace("0x", ""), 16);
            assertTrue(names.group(1), ids.add(id));
            assertEquals("0x5A", request.getSlice("race_type").value);
            assertEquals(request.getSlice("race_id").value, response.getSlice("race_id").value);
            String[] header = {"packet_type", "race_type", "packet_len", "race_id", "status"};
            for (int i = 0; i < header.length; i++) {
                assertEquals(header[i], response.format_list.get(i).name);
            }
        }
        assertEquals(47, count);
        assertEquals("0x0D01", factory.getCommand("RELAY_RACE").getSlice("race_id").value);
        SliceProperty data = factory.getResponse("GET_HA_CONFIG").getSlice("data");
        assertNotNull(data);
        assertEquals("uint8_array", data.type);
        assertEquals("*", data.array_length);
        assertEquals("", data.value);
    }
}
