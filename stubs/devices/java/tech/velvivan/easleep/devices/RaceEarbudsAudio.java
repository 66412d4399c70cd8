package tech.velvivan.easleep.devices;

import com.lorvevel.libbase.RaceCommand.xml.CommandFactory;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RACE earbuds stand-in's (RaceEarbuds) answers for the audio and log commands: ANC on/off
 * and pass-through gain (0x0E06, for libanc and libmmi, and 0x0E0E), detection switches (0x0E17), adaptive EQ modes and PEQ real-time updates (0x0E03),
 * module settings (0x0900 set, 0x0901 get, ANC status as module 5, pass-through gain as 7), NV space reclaims (0x0A03),
 * flash page reads (0x0403), the online log (0x1E09) and the hearing-aid settings (SET_HA_CONFIG
 * stores the data of a config type, GET_HA_CONFIG reads it back; ids from the app's definitions). While its online log is on, an earbud
 * sends a text line (0x5D 0x0F10) for each of these commands it handles. Loaded by naming this
 * class in the stand-in's "with" argument.
 */
public final class RaceEarbudsAudio {
    private static final int MODULE_ANC = 0x0005;
    private static final int MODULE_PASS_THROUGH = 0x0007;
    private static final int MODULE_ADAPTIVE_EQ = 0x0016;
    private static final int MODULE_ADAPTIVE_EQ_DETECTION = 0x0017;

    /** Per earbud: module values, detection switches, HA settings, ANC filter (0 off) and gain (-1: ancGain), log switch. */
    private static final class State {
        final Map<Integer, byte[]> modules = new ConcurrentHashMap<>();
        final Map<Integer, Byte> switches = new ConcurrentHashMap<>();
        final Map<Integer, byte[]> haConfig = new ConcurrentHashMap<>();
        volatile int ancFilter = 0;
        volatile int ancGain = -1;
        volatile boolean logging = false;
    }

    private static final Map<RaceEarbuds.Earbud, State> STATES = new ConcurrentHashMap<>();

    private static State state(RaceEarbuds.Earbud bud) {
        return STATES.computeIfAbsent(bud, b -> new State());
    }

    /** An online log line: a 10-byte header (sequence, role) and the text. */
    private static void log(RaceEarbuds.Earbud bud, String text) {
        if (!state(bud).logging) {
            return;
        }
        byte[] header = new byte[10];
        header[0] = (byte) bud.role;
        bud.pair.send(RaceEarbuds.packet(0x05, 0x5D, 0x0F10,
                RaceEarbuds.concat(header, (text + "\n").getBytes(StandardCharsets.US_ASCII))));
    }

    static {
        // ANC: [0, 0x0A, filter, ...] on, [0, 0x0B, 1] off, [0, 0x0F, gain (2), sync] pass-through
        // gain (also as 0x0E0E); the answer echoes the parameters after the status.
        RaceEarbuds.Responder anc = (bud, cmd, out) -> {
            byte sub = cmd.payload[1];
            if (sub == 0x0A) {
                state(bud).ancFilter = cmd.payload[2];
            } else if (sub == 0x0B) {
                state(bud).ancFilter = 0;
            } else if (sub == 0x0F) {
                state(bud).ancGain = RaceEarbuds.u16(cmd.payload, 2);
            }
            log(bud, "anc filter " + state(bud).ancFilter);
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOfRange(cmd.payload, 1, cmd.payload.length)));
        };
        RaceEarbuds.respond(0x0E06, anc);
        RaceEarbuds.respond(0x0E0E, anc);
        // Module get: [module] -> [module, status, value]; ANC status is the filter and gain.
        RaceEarbuds.respond(0x0901, (bud, cmd, out) -> {
            int module = RaceEarbuds.u16(cmd.payload, 0);
            int gain = state(bud).ancGain >= 0 ? state(bud).ancGain : bud.number("ancGain", 100);
            byte[] value;
            if (module == MODULE_ANC) {
                value = new byte[]{(byte) state(bud).ancFilter, (byte) gain, (byte) (gain >> 8)};
            } else if (module == MODULE_PASS_THROUGH) {
                value = new byte[]{(byte) gain, (byte) (gain >> 8)};
            } else {
                value = state(bud).modules.getOrDefault(module, new byte[]{0});
            }
            out.reply(RaceEarbuds.concat(Arrays.copyOf(cmd.payload, 2), new byte[]{0}, value));
        });
        // Module set: [module, value] -> [module, status].
        RaceEarbuds.respond(0x0900, (bud, cmd, out) -> {
            int module = RaceEarbuds.u16(cmd.payload, 0);
            state(bud).modules.put(module, Arrays.copyOfRange(cmd.payload, 2, cmd.payload.length));
            log(bud, "module " + module + " set");
            out.reply(RaceEarbuds.concat(Arrays.copyOf(cmd.payload, 2), new byte[]{0}));
        });
        // Detection switches: [type, action]; action 2 reads, 0 or 1 sets -> [status, type, value].
        RaceEarbuds.respond(0x0E17, (bud, cmd, out) -> {
            int type = cmd.payload[0] & 0xFF;
            byte action = cmd.payload[1];
            if (action != 2) {
                state(bud).switches.put(type, action);
                log(bud, "detection " + type + " " + action);
            }
            out.reply(new byte[]{0, (byte) type, state(bud).switches.getOrDefault(type, (byte) 0)});
        });
        // [0xFE or 0xFD, mode] sets the adaptive EQ (detection) mode read back as module 0x16
        // (0x17); anything else is a PEQ real-time coefficient update, applied at once.
        RaceEarbuds.respond(0x0E03, (bud, cmd, out) -> {
            byte type = cmd.payload[0];
            if (type == (byte) 0xFE || type == (byte) 0xFD) {
                int module = type == (byte) 0xFE ? MODULE_ADAPTIVE_EQ : MODULE_ADAPTIVE_EQ_DETECTION;
                state(bud).modules.put(module, new byte[]{cmd.payload[1]});
            }
            log(bud, "realtime " + (type & 0xFF));
            out.reply(new byte[]{0, type});
        });
        // NV space reclaim for a length: there is always room.
        RaceEarbuds.respond(0x0A03, (bud, cmd, out) -> out.reply(new byte[]{0}));
        // Flash page read: [storage, pages, address[4]] -> [status, storage, pages, 0, address, data].
        RaceEarbuds.respond(0x0403, (bud, cmd, out) -> {
            int pages = cmd.payload[1] & 0xFF;
            int address = RaceEarbuds.u32(cmd.payload, 2);
            log(bud, "read " + pages + " pages at " + Integer.toHexString(address));
            out.reply(RaceEarbuds.concat(new byte[]{0, cmd.payload[0], (byte) pages, 0},
                    Arrays.copyOfRange(cmd.payload, 2, 6), bud.flash.read(address, pages * 256)));
        });
        // Hearing-aid settings: set [config type, data] -> [status]; get [config type] -> [status, data].
        CommandFactory definitions = CommandFactory.getDefaultCommandFactory(RuntimeEnvironment.getApplication());
        RaceEarbuds.respond(Integer.decode(definitions.getCommand("SET_HA_CONFIG").getSlice("race_id").value), (bud, cmd, out) -> {
            state(bud).haConfig.put(RaceEarbuds.u16(cmd.payload, 0), Arrays.copyOfRange(cmd.payload, 2, cmd.payload.length));
            log(bud, "ha config " + RaceEarbuds.u16(cmd.payload, 0) + " set");
            out.reply(new byte[]{0});
        });
        RaceEarbuds.respond(Integer.decode(definitions.getCommand("GET_HA_CONFIG").getSlice("race_id").value), (bud, cmd, out) ->
                out.reply(RaceEarbuds.concat(new byte[]{0}, state(bud).haConfig.getOrDefault(RaceEarbuds.u16(cmd.payload, 0), new byte[0]))));
        // Online log over BT: [1] on, [0] off.
        RaceEarbuds.respond(0x1E09, (bud, cmd, out) -> {
            out.reply(new byte[]{0});
            if (cmd.payload[0] == 1) {
                state(bud).logging = true;
                log(bud, "online log on, " + bud.string("chipName", "AB1568"));
            } else {
                log(bud, "online log off");
                state(bud).logging = false;
            }
        });
    }

    private RaceEarbudsAudio() {
    }
}
