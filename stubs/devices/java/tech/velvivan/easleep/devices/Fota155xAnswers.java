package tech.velvivan.easleep.devices;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RACE earbuds stand-in's answers to the AB155x update commands (libfota155x): update states
 * written and queried (single and per earbud of a pair), the partition the image goes to, start,
 * battery, version, agent side, flash erase, role switch (the earbuds swap their states and the
 * agent's side, then tell it with a 0x5D 0x0CD7 notification; their flash stays where it is) and
 * commit. Commands answered with a notification get a status reply first. Load this class (the
 * stand-in's "with" argument) to register them.
 *
 * Values read from the earbud's arguments: right (the agent is the right earbud), battery,
 * version, partitionStart, partitionLength.
 */
public final class Fota155xAnswers {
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

    private static RaceEarbuds.Earbud byRole(RaceEarbuds.Earbud bud, byte role) {
        return role == 1 && bud.pair.partner != null ? bud.pair.partner : bud;
    }

    static {
        // Single device: write and query the update state.
        RaceEarbuds.respond(0x1C06, (bud, cmd, out) -> {
            of(bud.pair).agentState = RaceEarbuds.u16(cmd.payload, 0);
            out.reply(new byte[]{0});
        });
        RaceEarbuds.respond(0x1C04, (bud, cmd, out) ->
                out.reply(RaceEarbuds.concat(new byte[]{0}, le16(of(bud.pair).agentState))));
        // Pair: write and query both states.
        RaceEarbuds.respond(0x1C13, (bud, cmd, out) -> {
            PairState s = of(bud.pair);
            s.agentState = RaceEarbuds.u16(cmd.payload, 0);
            s.partnerState = RaceEarbuds.u16(cmd.payload, 2);
            replyThenNotify(cmd, out, new byte[]{0});
        });
        RaceEarbuds.respond(0x1C12, (bud, cmd, out) -> {
            PairState s = of(bud.pair);
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0}, le16(s.agentState), le16(s.partnerState)));
        });
        RaceEarbuds.respond(0x1C10, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0}));
        RaceEarbuds.respond(0x1C08, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0}));
        RaceEarbuds.respond(0x1C19, (bud, cmd, out) -> replyThenNotify(cmd, out, new byte[]{0, cmd.payload[0]}));
        // Partition: result, storage type 0, agent start and length, slot, partner start and length.
        RaceEarbuds.respond(0x1C14, (bud, cmd, out) -> {
            int start = bud.number("partitionStart", 0x100000);
            int length = bud.number("partitionLength", 0x80000);
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0, 0, 0}, le32(start), le32(length),
                    new byte[]{0}, le32(start), le32(length)));
        });
        RaceEarbuds.respond(0x0CD4, (bud, cmd, out) -> out.reply(new byte[]{0, (byte) (of(bud.pair).agentRight ? 1 : 0)}));
        RaceEarbuds.respond(0x0CD6, (bud, cmd, out) -> replyThenNotify(cmd, out,
                new byte[]{0, cmd.payload[0], (byte) byRole(bud, cmd.payload[0]).number("battery", 100)}));
        RaceEarbuds.respond(0x1C07, (bud, cmd, out) -> {
            byte[] version = byRole(bud, cmd.payload[0]).string("version", "1.0.0").getBytes(StandardCharsets.US_ASCII);
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0, cmd.payload[0], (byte) version.length}, version));
        });
        RaceEarbuds.respond(0x1C01, (bud, cmd, out) -> out.reply(new byte[]{0, cmd.payload[0]}));
        // Erase: [storage type, length[4], address[4]], for a pair once more for the partner.
        RaceEarbuds.respond(0x0404, (bud, cmd, out) -> {
            bud.flash.erase(RaceEarbuds.u32(cmd.payload, 5), RaceEarbuds.u32(cmd.payload, 1));
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0}, cmd.payload));
        });
        RaceEarbuds.respond(0x0432, (bud, cmd, out) -> {
            bud.flash.erase(RaceEarbuds.u32(cmd.payload, 5), RaceEarbuds.u32(cmd.payload, 1));
            if (bud.pair.partner != null) {
                bud.pair.partner.flash.erase(RaceEarbuds.u32(cmd.payload, 14), RaceEarbuds.u32(cmd.payload, 10));
            }
            replyThenNotify(cmd, out, RaceEarbuds.concat(new byte[]{0}, cmd.payload));
        });
        RaceEarbuds.respond(0x0CD7, (bud, cmd, out) -> {
            PairState s = of(bud.pair);
            int agent = s.agentState;
            s.agentState = s.partnerState;
            s.partnerState = agent;
            s.agentRight = !s.agentRight;
            s.roleSwitches++;
            replyThenNotify(cmd, out, new byte[]{0});
        });
        RaceEarbuds.respond(0x1C02, (bud, cmd, out) -> of(bud.pair).commits++);
        RaceEarbuds.respond(0x1C11, (bud, cmd, out) -> {
            of(bud.pair).commits++;
            out.reply(new byte[]{0});
        });
        RaceEarbuds.respond(0x1C03, (bud, cmd, out) -> {
            of(bud.pair).cancels++;
            out.reply(new byte[]{0});
        });
    }

    private Fota155xAnswers() {
    }

    /** Registers the answers (by loading the class). */
    public static void register() {
    }
}
