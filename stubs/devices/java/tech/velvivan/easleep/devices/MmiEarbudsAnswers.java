package tech.velvivan.easleep.devices;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the RACE earbuds stand-in (see RaceEarbuds): its answers to the MMI commands the libmmi
 * managers send: firmware version and info (for AB1568 chips through RaceEarbudsFota, which shares their ids),
 * battery, the agent's side, the key map in RAM, NV keys by id, game mode, the app feature
 * settings and the audio feature capability; ANC on/off, gain and status are RaceEarbudsAudio's. Loading the class registers them (a
 * "with" entry in the place arguments does).
 *
 * Values per earbud (place arguments): fwVersion (text), battery (percent), right (1: the right
 * earbud), featureCapability (hex, one bit a feature; all five by default).
 */
public final class MmiEarbudsAnswers {
    /** Per earbud: key map in RAM, game mode, app features by id. */
    private static final Map<RaceEarbuds.Earbud, byte[]> KEY_MAP = new ConcurrentHashMap<>();
    private static final Map<RaceEarbuds.Earbud, Boolean> GAME_MODE = new ConcurrentHashMap<>();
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

    /**
     * Firmware version (0x1C07; on AB1568 through RaceEarbudsFota, which shares the id). [role] ->
     * notification [status, role, length, text]; [count, recipients] -> notification [status,
     * count, recipient, length, text].
     */
    static void fwVersion(RaceEarbuds.Earbud bud, RaceEarbuds.Command cmd, RaceEarbuds.Answer out) {
        out.reply(new byte[]{0});
        if (cmd.payload.length == 1) {
            byte[] text = fw(of(bud, cmd.payload[0]));
            out.notify(0x1C07, RaceEarbuds.concat(new byte[]{0, cmd.payload[0], (byte) text.length}, text));
        } else {
            byte[] text = fw(bud);
            out.notify(0x1C07, RaceEarbuds.concat(new byte[]{0, 1, cmd.payload[1], (byte) text.length}, text));
        }
    }

    /** Firmware info (0x1C09, the same way): [count, recipients] -> notification [status, count, recipient, length, text]. */
    static void fwInfo(RaceEarbuds.Earbud bud, RaceEarbuds.Command cmd, RaceEarbuds.Answer out) {
        byte[] text = fw(bud);
        out.reply(new byte[]{0});
        out.notify(0x1C09, RaceEarbuds.concat(new byte[]{0, 1, cmd.payload[1], (byte) text.length}, text));
    }

    static {
        // Firmware version and info of the other chips (RaceEarbudsFota's AB1568 answers come first).
        RaceEarbuds.respond(0x1C07, MmiEarbudsAnswers::fwVersion);
        RaceEarbuds.respond(0x1C09, MmiEarbudsAnswers::fwInfo);
        // Audio feature capability: [0, 1, 0 (4)] -> [status, 0, capability (6)].
        RaceEarbuds.respond(0x0E30, (bud, cmd, out) -> out.reply(RaceEarbuds.concat(new byte[]{0, cmd.payload[0]},
                Arrays.copyOf(RaceEarbuds.hex(bud.string("featureCapability", "1F")), 6))));
        // The agent's side: [] -> [status, 1 if right].
        RaceEarbuds.respond(0x0CD4, (bud, cmd, out) -> out.reply(new byte[]{0, (byte) bud.number("right", 0)}));
        // Key map in RAM: set [struct] -> [status]; get [] -> notification [struct].
        RaceEarbuds.respond(0x0A0A, (bud, cmd, out) -> {
            KEY_MAP.put(bud, cmd.payload);
            out.reply(new byte[]{0});
        });
        RaceEarbuds.respond(0x0A0B, (bud, cmd, out) -> out.notify(0x0A0B, KEY_MAP.getOrDefault(bud, new byte[0])));
        // NV key by id: read [id, max length] -> [status, id, length, value]; write [id, value] ->
        // [status, id]. The same NV keys as 0x0A00/0x0A01.
        RaceEarbuds.respond(0x0A0C, (bud, cmd, out) -> {
            byte[] value = bud.nv.getOrDefault(RaceEarbuds.u16(cmd.payload, 0), new byte[0]);
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOf(cmd.payload, 2),
                    new byte[]{(byte) value.length, (byte) (value.length >> 8)}, value));
        });
        RaceEarbuds.respond(0x0A0D, (bud, cmd, out) -> {
            bud.nv.put(RaceEarbuds.u16(cmd.payload, 0), Arrays.copyOfRange(cmd.payload, 2, cmd.payload.length));
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOf(cmd.payload, 2)));
        });
        // Battery: [role] -> acknowledgement, then notification [status, role, percent].
        RaceEarbuds.Responder battery = (bud, cmd, out) -> {
            int role = cmd.payload.length > 0 ? cmd.payload[0] : 0;
            out.reply(new byte[]{0});
            out.notify(cmd.id, new byte[]{0, (byte) role, (byte) of(bud, role).number("battery", 100)});
        };
        RaceEarbuds.respond(0x0CD6, battery);
        RaceEarbuds.respond(0x0CCE, battery);
        // Key events [key, 0]: 0xA4 and 0xA5 turn game mode on and off -> [status]; game mode
        // state [] -> [status, 1 if on].
        RaceEarbuds.respond(0x1101, (bud, cmd, out) -> {
            if (cmd.payload[0] == (byte) 0xA4 || cmd.payload[0] == (byte) 0xA5) {
                GAME_MODE.put(bud, cmd.payload[0] == (byte) 0xA4);
            }
            out.reply(new byte[]{0});
        });
        RaceEarbuds.respond(0x1102, (bud, cmd, out) ->
                out.reply(new byte[]{0, (byte) (GAME_MODE.getOrDefault(bud, false) ? 1 : 0)}));
        // App feature settings: set [id, value] -> [status, id]; get [id] -> [status, id, value],
        // [] -> [status 1].
        RaceEarbuds.respond(0x2C82, (bud, cmd, out) -> {
            FEATURES.computeIfAbsent(bud, b -> new ConcurrentHashMap<>())
                    .put(RaceEarbuds.u16(cmd.payload, 0), Arrays.copyOfRange(cmd.payload, 2, cmd.payload.length));
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOf(cmd.payload, 2)));
        });
        RaceEarbuds.respond(0x2C83, (bud, cmd, out) -> {
            if (cmd.payload.length < 2) {
                out.reply(new byte[]{1});   // no setting named
                return;
            }
            byte[] value = FEATURES.getOrDefault(bud, Map.of()).getOrDefault(RaceEarbuds.u16(cmd.payload, 0), new byte[]{0});
            out.reply(RaceEarbuds.concat(new byte[]{0}, Arrays.copyOf(cmd.payload, 2), value));
        });
    }
}
