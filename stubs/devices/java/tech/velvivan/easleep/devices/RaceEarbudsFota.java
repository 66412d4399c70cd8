package tech.velvivan.easleep.devices;

import static tech.velvivan.easleep.devices.RaceEarbuds.concat;
import static tech.velvivan.easleep.devices.RaceEarbuds.u16;
import static tech.velvivan.easleep.devices.RaceEarbuds.u32;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The FOTA answers of the RACE earbuds stand-in (RaceEarbuds): the FOTA partition, battery,
 * version and FOTA state of each earbud, erasing and programming its flash, the role switch (the
 * partner answers the app from then on), and the commit, after
 * which the earbud reboots (it answers and its end of the link goes away). A command addressed to
 * role 1 through the agent is answered for the partner.
 *
 * Values per earbud (all optional): version, battery, agentIsRight, fotaState, fotaPartition
 * [start address, length]. Loaded by naming this class in the stand-in's "with" argument; they are
 * the AB1568 family's (the stand-in's default chip).
 */
public final class RaceEarbudsFota {
    /** FOTA state of each earbud, as the write-state commands left it. */
    private static final Map<RaceEarbuds.Earbud, Integer> STATE = new ConcurrentHashMap<>();
    /** Ids of the commands each earbud received, in order. */
    private static final Map<RaceEarbuds.Earbud, List<Integer>> RECEIVED = new ConcurrentHashMap<>();

    private RaceEarbudsFota() {
    }

    /** The earbud's FOTA state (0xFFFF, or fotaState, until one is written). */
    public static int state(RaceEarbuds.Earbud bud) {
        return STATE.computeIfAbsent(bud, b -> b.number("fotaState", 0xFFFF));
    }

    /** The FOTA command ids the earbud received. */
    public static List<Integer> received(RaceEarbuds.Earbud bud) {
        return RECEIVED.computeIfAbsent(bud, b -> new CopyOnWriteArrayList<>());
    }

    /** Start address and length of the earbud's FOTA partition. */
    public static int[] partition(RaceEarbuds.Earbud bud) {
        Object p = bud.values.get("fotaPartition");
        if (p instanceof List) {
            return new int[]{((Number) ((List<?>) p).get(0)).intValue(), ((Number) ((List<?>) p).get(1)).intValue()};
        }
        return new int[]{0x00200000, 0x00100000};
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** Role 0 is the earbud asked, role 1 its partner. */
    private static RaceEarbuds.Earbud byRole(RaceEarbuds.Earbud bud, int role) {
        return role == 1 && bud.pair.partner != null && bud != bud.pair.partner ? bud.pair.partner : bud;
    }

    private static void respond(int raceId, RaceEarbuds.Responder responder) {
        RaceEarbuds.respond("AB1568", raceId, (bud, cmd, out) -> {
            received(bud).add(cmd.id);
            responder.answer(bud, cmd, out);
        });
    }

    /** A 0x5B reply with the status, then a 0x5D notification of the same id. */
    private static void replyAndNotify(RaceEarbuds.Command cmd, RaceEarbuds.Answer out, byte[] notification) {
        out.reply(new byte[]{0});
        out.notify(cmd.id, concat(new byte[]{0}, notification));
    }

    /** Answers the commit from a thread that then ends, so the app's read of the link fails; then the earbuds come back. */
    private static void reboot(RaceEarbuds.Earbud bud, RaceEarbuds.Answer out) {
        Thread last = new Thread(() -> out.reply(new byte[]{0}), "RaceEarbuds reboot");
        last.start();
        try {
            last.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        bud.pair.reboot();
    }

    static {
        // FOTA partition: [0, partition id, storage type, start[4], length[4]].
        respond(0x1C00, (bud, cmd, out) -> {
            int[] p = partition(bud);
            out.reply(concat(new byte[]{0, 0, 0}, le32(p[0]), le32(p[1])));
        });
        // Both earbuds' partitions: [0] -> per role storage type, start[4], length[4]; libmmi's
        // firmware info shares the id and sends [count, recipients].
        respond(0x1C09, (bud, cmd, out) -> {
            if (cmd.payload.length > 1) {
                MmiEarbudsAnswers.fwInfo(bud, cmd, out);
                return;
            }
            int[] a = partition(bud);
            int[] p = partition(byRole(bud, 1));
            replyAndNotify(cmd, out, concat(new byte[]{0, 0}, le32(a[0]), le32(a[1]), new byte[]{0}, le32(p[0]), le32(p[1])));
        });
        respond(0x1C08, (bud, cmd, out) -> replyAndNotify(cmd, out, new byte[0]));
        respond(0x1C1B, (bud, cmd, out) -> replyAndNotify(cmd, out, new byte[0]));
        respond(0x1C0B, (bud, cmd, out) -> replyAndNotify(cmd, out, new byte[0]));
        // Transmit interval of a role: [1, role] -> [1, role, interval (2)].
        respond(0x1C1C, (bud, cmd, out) -> replyAndNotify(cmd, out, new byte[]{1, cmd.payload[1], 0, 0}));
        // Agent channel: 1 when the agent is the right earbud.
        respond(0x1C0F, (bud, cmd, out) -> out.reply(new byte[]{0, (byte) (Boolean.TRUE.equals(bud.values.get("agentIsRight")) ? 1 : 0)}));
        // Battery of a role: [role] -> [role, level].
        respond(0x1C0C, (bud, cmd, out) -> replyAndNotify(cmd, out,
                new byte[]{cmd.payload[0], (byte) byRole(bud, cmd.payload[0]).number("battery", 100)}));
        // Version of a role: [role] -> [role, length, ASCII].
        respond(0x1C0D, (bud, cmd, out) -> {
            byte[] version = byRole(bud, cmd.payload[0]).string("version", "1.0.0").getBytes(StandardCharsets.US_ASCII);
            replyAndNotify(cmd, out, concat(new byte[]{cmd.payload[0], (byte) version.length}, version));
        });
        // FOTA state: read [state (2)], write [state (2)]; both earbuds' [agent (2), partner (2)].
        respond(0x1C04, (bud, cmd, out) -> out.reply(new byte[]{0, (byte) state(bud), (byte) (state(bud) >> 8)}));
        respond(0x1C05, (bud, cmd, out) -> {
            STATE.put(bud, u16(cmd.payload, 0));
            replyAndNotify(cmd, out, new byte[0]);
        });
        respond(0x1C12, (bud, cmd, out) -> {
            int a = state(bud);
            int p = state(byRole(bud, 1));
            replyAndNotify(cmd, out, new byte[]{(byte) a, (byte) (a >> 8), (byte) p, (byte) (p >> 8)});
        });
        // Both earbuds' states [agent (2), partner (2)]; libmmi's firmware version shares the id and
        // sends [role] or [count, recipients].
        respond(0x1C07, (bud, cmd, out) -> {
            if (cmd.payload.length != 4) {
                MmiEarbudsAnswers.fwVersion(bud, cmd, out);
                return;
            }
            STATE.put(bud, u16(cmd.payload, 0));
            STATE.put(byRole(bud, 1), u16(cmd.payload, 2));
            replyAndNotify(cmd, out, new byte[0]);
        });
        respond(0x1C0A, (bud, cmd, out) -> out.reply(new byte[]{0}));
        // Role switch: the partner becomes the agent, then tells it with 0x5A 0x0900 [module 0x14, result 0, agent channel].
        respond(0x1C0E, (bud, cmd, out) -> {
            replyAndNotify(cmd, out, new byte[0]);
            bud.pair.switchRoles();
            bud.pair.send(RaceEarbuds.packet(cmd.channel, 0x5A, 0x0900, new byte[]{0x14, 0, 0, 0}));
        });
        // Integrity check: [count, recipient, storage type] echoed; it fails while the partition's first block is erased.
        respond(0x1C01, (bud, cmd, out) -> {
            RaceEarbuds.Earbud target = byRole(bud, cmd.payload[1]);
            out.reply(new byte[]{0});
            out.notify(cmd.id, concat(new byte[]{(byte) (target.flash.erasedBits(partition(target)[0], RaceEarbuds.Flash.BLOCK)[0] != 0 ? 1 : 0)}, cmd.payload));
        });
        respond(0x1C03, (bud, cmd, out) -> out.reply(new byte[]{0}));
        // Commit: the new firmware runs after the reboot (state 0x0101).
        respond(0x1C02, (bud, cmd, out) -> {
            STATE.put(bud, 0x0101);
            reboot(bud, out);
        });
        respond(0x1C06, (bud, cmd, out) -> {
            STATE.put(bud, 0x0101);
            STATE.put(byRole(bud, 1), 0x0101);
            reboot(bud, out);
        });
        // Erase: [storage type, length[4], address[4]], for the agent and (TWS) the partner.
        respond(0x0430, (bud, cmd, out) -> {
            bud.flash.erase(u32(cmd.payload, 5), u32(cmd.payload, 1));
            replyAndNotify(cmd, out, cmd.payload);
        });
        respond(0x0432, (bud, cmd, out) -> {
            bud.flash.erase(u32(cmd.payload, 5), u32(cmd.payload, 1));
            byRole(bud, 1).flash.erase(u32(cmd.payload, 14), u32(cmd.payload, 10));
            replyAndNotify(cmd, out, cmd.payload);
        });
        // Page program: the reply holds storage type, page count and the pages' addresses.
        respond(0x0402, (bud, cmd, out) -> {
            int count = cmd.payload[1] & 0xFF;
            byte[] addresses = new byte[4 * count];
            for (int i = 0; i < count; i++) {
                int off = 2 + i * 261;
                bud.flash.program(u32(cmd.payload, off + 1), Arrays.copyOfRange(cmd.payload, off + 5, off + 261));
                System.arraycopy(cmd.payload, off + 1, addresses, 4 * i, 4);
            }
            out.reply(concat(new byte[]{0, cmd.payload[0], (byte) count}, addresses));
        });
        // SHA-256 and erase status of a range of a role's flash: [storage type, role, address, length].
        respond(0x0431, (bud, cmd, out) -> {
            RaceEarbuds.Earbud target = byRole(bud, cmd.payload[1]);
            replyAndNotify(cmd, out, concat(Arrays.copyOfRange(cmd.payload, 0, 10),
                    target.flash.sha256(u32(cmd.payload, 2), u32(cmd.payload, 6))));
        });
        respond(0x0433, (bud, cmd, out) -> {
            byte[] bits = byRole(bud, cmd.payload[1]).flash.erasedBits(u32(cmd.payload, 2), u32(cmd.payload, 6));
            replyAndNotify(cmd, out, concat(Arrays.copyOfRange(cmd.payload, 0, 10),
                    new byte[]{(byte) bits.length, (byte) (bits.length >> 8)}, bits));
        });
    }
}
