package tech.velvivan.easleep.devices;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the RACE earbuds stand-in (see RaceEarbuds): its answers to the MMI commands the libmmi
 * managers send: firmware version, battery, ANC on/off and status, and the app feature settings.
 * Loading the class registers them (a "with" entry in the place arguments does).
 *
 * Values per earbud (place arguments): fwVersion (text), battery (percent).
 */
public final class MmiEarbudsAnswers {
    /** Per earbud: the ANC state [mode, gain low, gain high] and the app feature settings by id. */
    private static final Map<RaceEarbuds.Earbud, byte[]> ANC = new ConcurrentHashMap<>();
    private static final Map<RaceEarbuds.Earbud, Map<Integer, byte[]>> FEATURES = new ConcurrentHashMap<>();

    private MmiEarbudsAnswers() {
    }

    /** The earbud a role byte names, as the earbud receiving the command sees it: 0 itself. */
    private static RaceEarbuds.Earbud of(RaceEarbuds.Earbud bud, int role) {
        if (role == 0) {
            return bud;
        }
        return bud == bud.pair.agent ? bud.pair.partner : bud.pair.agent;
    }

    private static byte[] fw(RaceEarbuds.Earbud bud) {
        return bud.string("fwVersion", "1.0.0").getBytes(StandardCharsets.US_ASCII);
    }

    static {
        // Firmware version. [role] -> notification [status, role, length, text]; [count, recipients]
        // -> notification [status, count, recipient, length, text].
        RaceEarbuds.respond(0x1C07, (bud, cmd, out) -> {
            out.reply(new byte[]{0});
            if (cmd.payload.length == 1) {
                byte[] text = fw(of(bud, cmd.payload[0]));
                out.notify(0x1C07, RaceEarbuds.concat(new byte[]{0, cmd.payload[0], (byte) text.length}, text));
            } else {
                byte[] text = fw(bud);
                out.notify(0x1C07, RaceEarbuds.concat(new byte[]{0, 1, cmd.payload[1], (byte) text.length}, text));
            }
        });
        // Battery: [role] -> acknowledgement, then notification [status, role, percent].
        RaceEarbuds.Responder battery = (bud, cmd, out) -> {
            int role = cmd.payload.length > 0 ? cmd.payload[0] : 0;
            out.reply(new byte[]{0});
            out.notify(cmd.id, new byte[]{0, (byte) role, (byte) of(bud, role).number("battery", 100)});
        };
        RaceEarbuds.respond(0x0CD6, battery);
        RaceEarbuds.respond(0x0CCE, battery);
        // ANC on [0, 10, filter, ...] or off [0, 11, ...] -> [status, action].
        RaceEarbuds.respond(0x0E06, (bud, cmd, out) -> {
            byte action = cmd.payload[1];
            byte[] state = ANC.computeIfAbsent(bud, b -> new byte[]{0, 100, 0});
            state[0] = action == 10 ? cmd.payload[2] : 0;
            out.reply(new byte[]{0, action});
        });
        // Module status, ANC (module 5): [module] -> [module, status, mode, gain].
        RaceEarbuds.respond(0x0901, (bud, cmd, out) -> {
            byte[] state = ANC.getOrDefault(bud, new byte[]{0, 100, 0});
            out.reply(RaceEarbuds.concat(Arrays.copyOf(cmd.payload, 2), new byte[]{0}, state));
        });
        // App feature settings: set [id, value] -> [status, id]; get [id] -> [status, id, value].
        RaceEarbuds.respond(0x2C82, (bud, cmd, out) -> {
            FEATURES.computeIfAbsent(bud, b -> new ConcurrentHashMap<>())
                    .put(RaceEarbuds.u16(cmd.payload, 0), Arrays.copyOfRange(cmd.payload, 2, cmd.payload.length));
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOf(cmd.payload, 2)));
        });
        RaceEarbuds.respond(0x2C83, (bud, cmd, out) -> {
            byte[] value = FEATURES.getOrDefault(bud, Map.of()).getOrDefault(RaceEarbuds.u16(cmd.payload, 0), new byte[]{0});
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOf(cmd.payload, 2), value));
        });
    }
}
