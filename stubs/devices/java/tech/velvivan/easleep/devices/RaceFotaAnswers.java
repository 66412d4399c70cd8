package tech.velvivan.easleep.devices;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RACE earbuds stand-in's answers to the update commands of the AB155x and AB1562 managers
 * (libfota155x, libfota1562), which share race ids and tell themselves apart by their payloads
 * (the AB1562 ones start with a count of recipients): update states written and queried, the
 * partition the image goes to, start, transaction, battery, version, agent side, flash erase,
 * integrity check (which sets an AB1562 earbud's state to transfer done), role switch (the partner
 * becomes the agent, answering the app, with its state and side; then a 0x5D 0x0CD7 notification
 * tells it), commit and cancel. Commands answered with a notification get a status
 * reply first. Load this class (the stand-in's "with" argument) to register them, for chips
 * named AB155... and AB1562... (place the earbuds with such a chipName).
 *
 * Values read from the earbud's arguments: right (the agent is the right earbud), battery,
 * version, rofsVersion, partitionStart, partitionLength.
 */
public final class RaceFotaAnswers {
    /** What a pair of earbuds went through. */
    public static final class PairState {
        public volatile boolean agentRight;
        public volatile int agentState = 0xFFFF;
        public volatile int partnerState = 0xFFFF;
        public volatile int commits;
        public volatile int cancels;
        public volatile int roleSwitches;
    }

    private static final Map<RaceEarbuds, PairState> STATES = new ConcurrentHashMap<>();

    public static PairState of(RaceEarbuds pair) {
        return STATES.computeIfAbsent(pair, p -> {
            PairState s = new PairState();
            s.agentRight = Boolean.TRUE.equals(p.agent.values.get("right"));
            return s;
        });
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** A status reply, then the notification with the payload. */
    private static void replyThenNotify(RaceEarbuds.Command cmd, RaceEarbuds.Answer out, byte[] payload) {
        out.reply(new byte[]{0});
        out.notify(cmd.id, payload);
    }

    private static int stateOf(RaceEarbuds.Earbud bud) {
        return bud == bud.pair.agent ? of(bud.pair).agentState : of(bud.pair).partnerState;
    }

    private static void setState(RaceEarbuds.Earbud bud, int state) {
        if (bud == bud.pair.agent) {
            of(bud.pair).agentState = state;
        } else {
            of(bud.pair).partnerState = state;
        }
    }

    private static RaceEarbuds.Earbud byRole(RaceEarbuds.Earbud bud, byte role) {
        return role == 1 && bud.pair.partner != null ? bud.pair.partner : bud;
    }

    /** Registers the answer for both families' chips (AB155x, AB1562). */
    private static void respond(int raceId, RaceEarbuds.Responder responder) {
        RaceEarbuds.respond("AB155", raceId, responder);
        RaceEarbuds.respond("AB1562", raceId, responder);
    }

    static {
        // Single device: write and query the update state.
        respond(0x1C06, (bud, cmd, out) -> {
            of(bud.pair).agentState = RaceEarbuds.u16(cmd.payload, 0);
            out.reply(new byte[]{0});
        });
        // AB1562: [count, recipients] -> per recipient its state.
        respond(0x1C04, (bud, cmd, out) -> {
            if (cmd.payload.length == 0) {
                out.reply(RaceEarbuds.concat(new byte[]{0}, le16(of(bud.pair).agentState)));
            } else {
                replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0, 1, cmd.payload[1]}, le16(stateOf(bud))));
            }
        });
        // AB1562: [count, (recipient, partition id)] -> (recipient, id, storage type, address, length).
        respond(0x1C00, (bud, cmd, out) -> {
            int count = cmd.payload[0];
            byte[] answer = new byte[]{0, (byte) count};
            for (int i = 0; i < count; i++) {
                answer = RaceEarbuds.concat(answer, new byte[]{cmd.payload[1 + 2 * i], cmd.payload[2 + 2 * i], 0},
                        le32(bud.number("partitionStart", 0x100000)), le32(bud.number("partitionLength", 0x80000)));
            }
            replyThenNotify(cmd, out, answer);
        });
        respond(0x1C0A, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0}));
        respond(0x1D02, (bud, cmd, out) -> out.reply(RaceEarbuds.concat(new byte[]{0},
                bud.string("rofsVersion", "FS-1").getBytes(StandardCharsets.US_ASCII), new byte[]{0})));
        // Pair: write and query both states.
        respond(0x1C13, (bud, cmd, out) -> {
            PairState s = of(bud.pair);
            s.agentState = RaceEarbuds.u16(cmd.payload, 0);
            s.partnerState = RaceEarbuds.u16(cmd.payload, 2);
            replyThenNotify(cmd, out, new byte[]{0});
        });
        respond(0x1C12, (bud, cmd, out) -> {
            PairState s = of(bud.pair);
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0}, le16(s.agentState), le16(s.partnerState)));
        });
        respond(0x1C10, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0}));
        respond(0x1C08, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0}));
        respond(0x1C19, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0, cmd.payload[0]}));
        // Partition: result, storage type 0, agent start and length, slot, partner start and length.
        respond(0x1C14, (bud, cmd, out) -> {
            RaceEarbuds.Earbud partner = byRole(bud, (byte) 1);
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0, 0, 0}, le32(bud.number("partitionStart", 0x100000)),
                    le32(bud.number("partitionLength", 0x80000)), new byte[]{0},
                    le32(partner.number("partitionStart", 0x100000)), le32(partner.number("partitionLength", 0x80000))));
        });
        respond(0x0CD4, (bud, cmd, out) -> out.reply(new byte[]{0, (byte) (of(bud.pair).agentRight ? 1 : 0)}));
        respond(0x0CD6, (bud, cmd, out) -> replyThenNotify(cmd, out,
                new byte[]{0, cmd.payload[0], (byte) byRole(bud, cmd.payload[0]).number("battery", 100)}));
        // AB155x: [role]; AB1562: [count 1, recipient], answered for the earbud itself.
        respond(0x1C07, (bud, cmd, out) -> {
            boolean byCount = cmd.payload.length > 1;
            byte[] version = (byCount ? bud : byRole(bud, cmd.payload[0])).string("version", "1.0.0").getBytes(StandardCharsets.US_ASCII);
            byte[] head = byCount ? new byte[]{0, 1, cmd.payload[1], (byte) version.length} : new byte[]{0, cmd.payload[0], (byte) version.length};
            replyThenNotify(cmd, out, RaceEarbuds.concat(head, version));
        });
        // AB155x: [storage type]; AB1562: [count, (recipient, storage type)], after which the
        // earbud's state says the transfer is done. It fails while the partition's first block is erased.
        respond(0x1C01, (bud, cmd, out) -> {
            byte status = (byte) (bud.flash.erasedBits(bud.number("partitionStart", 0x100000), RaceEarbuds.Flash.BLOCK)[0] != 0 ? 1 : 0);
            if (cmd.payload.length == 1) {
                out.reply(new byte[]{status, cmd.payload[0]});
            } else {
                if (status == 0) {
                    setState(bud, bud.pair.partner != null ? 0x0311 : 0x0211);
                }
                out.reply(new byte[]{0});
                out.notify(cmd.id, new byte[]{status});
            }
        });
        // Erase: AB155x [storage type, length[4], address[4]], for a pair once more for the
        // partner; AB1562 [count, (recipient, storage type, address[4], length[4])].
        respond(0x0404, (bud, cmd, out) -> {
            if (cmd.payload.length == 9) {
                bud.flash.erase(RaceEarbuds.u32(cmd.payload, 5), RaceEarbuds.u32(cmd.payload, 1));
            } else {
                bud.flash.erase(RaceEarbuds.u32(cmd.payload, 3), RaceEarbuds.u32(cmd.payload, 7));
            }
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0}, cmd.payload));
        });
        respond(0x0432, (bud, cmd, out) -> {
            bud.flash.erase(RaceEarbuds.u32(cmd.payload, 5), RaceEarbuds.u32(cmd.payload, 1));
            if (bud.pair.partner != null) {
                bud.pair.partner.flash.erase(RaceEarbuds.u32(cmd.payload, 14), RaceEarbuds.u32(cmd.payload, 10));
            }
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0}, cmd.payload));
        });
        respond(0x0CD7, (bud, cmd, out) -> {
            PairState s = of(bud.pair);
            int agent = s.agentState;
            s.agentState = s.partnerState;
            s.partnerState = agent;
            s.agentRight = !s.agentRight;
            s.roleSwitches++;
            bud.pair.switchRoles();
            replyThenNotify(cmd, out, new byte[]{0});
        });
        respond(0x1C02, (bud, cmd, out) -> {
            of(bud.pair).commits++;
            if (cmd.type == 0x5A) {
                out.reply(new byte[]{0});
            }
        });
        respond(0x1C11, (bud, cmd, out) -> {
            of(bud.pair).commits++;
            out.reply(new byte[]{0});
        });
        respond(0x1C03, (bud, cmd, out) -> {
            of(bud.pair).cancels++;
            out.reply(new byte[]{0});
        });
    }

    private RaceFotaAnswers() {
    }

    /** Registers the answers (by loading the class). */
    public static void register() {
    }
}
