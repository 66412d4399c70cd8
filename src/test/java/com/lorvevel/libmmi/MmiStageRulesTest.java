/*
 * Drives libmmi stages and the listener manager directly, without a link: the manager sits on a
 * GeneralHost that is never connected, and the tests hand stages raw packets built here. packet()
 * builds a race packet with a two-byte little-endian length and id, and relayAnswer() wraps one in
 * the 0x5D / 0x0D01 relay packet addressed from the partner Dst set in setUp. record() registers a
 * proxy listener under a key and collects its notifyDeviceName calls as "key:role:name".
 */
package com.lorvevel.libmmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libmmi.stage.MmiStageGetClassicUserDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStage_SuspendDsp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the libmmi stages rest on: how a reply is matched and read (directly and through the
 * relay), and how listeners are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MmiStageRulesTest {
    private static final String ADDR = "00:11:22:33:44:55";
    private LorvevelMmiMgr mgr;

    @Before
    public void setUp() {
        SppLinkParam param = new SppLinkParam(ADDR);
        Handler handler = new Handler(Looper.getMainLooper());
        // A fresh manager for each test, so listeners and the peer Dst do not carry over between
        // tests.
        mgr = new LorvevelMmiMgr(ADDR, new GeneralHost(RuntimeEnvironment.getApplication(), param, handler), param, handler);
        Dst partner = new Dst();
        partner.Type = 5;
        partner.Id = 1;
        // Type 5 and id 1 are the same two bytes that relayAnswer puts after the relay id, so a
        // relay answer's Dst matches this peer.
        mgr.setAwsPeerDst(partner);
    }

    /** A relay answer: 0x5D / 0x0D01 holding the partner's Dst, then the inner packet. */
    private static byte[] relayAnswer(byte[] inner) {
        byte[] out = new byte[8 + inner.length];
        // The length counts the relay id, the two Dst bytes and the inner packet; a 9-byte inner
        // packet gives 13, written as 0x0D, 0x00.
        int len = 2 + 2 + inner.length;
        // The relay id 0x0D01 is written low byte first as 0x01, 0x0D, in the same order as every
        // other multi-byte field.
        byte[] head = {0x05, 0x5D, (byte) len, (byte) (len >> 8), 0x01, 0x0D, 0x05, 0x01};
        System.arraycopy(head, 0, out, 0, 8);
        System.arraycopy(inner, 0, out, 8, inner.length);
        return out;
    }

    private static byte[] packet(int type, int id, byte... payload) {
        byte[] out = new byte[6 + payload.length];
        // The length counts the two id bytes plus the payload; packet(0x5B, 0x0A00, 0) gives 05 5B
        // 03 00 00 0A 00.
        int len = 2 + payload.length;
        byte[] head = {0x05, (byte) type, (byte) len, (byte) (len >> 8), (byte) id, (byte) (id >> 8)};
        System.arraycopy(head, 0, out, 0, 6);
        System.arraycopy(payload, 0, out, 6, payload.length);
        return out;
    }

    private List<String> record(String key) {
        List<String> calls = new ArrayList<>();
        // All listener methods return null; only notifyDeviceName is recorded.
        LorvevelMmiListener listener = (LorvevelMmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LorvevelMmiListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyDeviceName")) {
                        // Each entry is the key, the role (first argument) and the name (fourth
                        // argument).
                        calls.add(key + ":" + args[0] + ":" + args[3]);
                    }
                    return null;
                });
        mgr.addListener(key, listener);
        return calls;
    }

    @Test
    public void relayAnswerIsMatchedAndReadOnTheInnerPacket() {
        List<String> calls = record("app");
        MmiStageGetClassicUserDeviceNameRelay stage = new MmiStageGetClassicUserDeviceNameRelay(mgr);
        // The stage's request is built first, as in a normal run, before any answer is offered to
        // it.
        stage.genRacePackets();
        // An NV read answer (0x5B / 0x0A00): data length 3, then the name.
        byte[] answer = relayAnswer(packet(0x5B, 0x0A00, (byte) 3, (byte) 0, (byte) 'B', (byte) 'u', (byte) 'd'));
        byte[] otherInner = relayAnswer(packet(0x5B, 0x0A01, (byte) 0));

        // A relay answer whose inner id differs from the NV read is not this stage's answer.
        assertFalse(stage.isExpectedResp(0x0D01, 0x5D, otherInner));
        // The same NV answer arriving bare, not wrapped in the relay, is not accepted either.
        assertFalse(stage.isExpectedResp(0x0A00, 0x5B, packet(0x5B, 0x0A00, (byte) 0, (byte) 0)));
        assertTrue(stage.isExpectedResp(0x0D01, 0x5D, answer));
        stage.handleResp(0x0D01, answer, 0x5D);

        assertTrue(stage.isRespStatusSuccess());
        assertEquals(1, calls.size());
        // Role 1 is reported for the partner, with the three name bytes that follow the length.
        assertEquals("app:1:Bud", calls.get(0));
    }

    @Test
    public void suspendDspWithTimeoutExpectsItsAnswer() {
        MmiStage_SuspendDsp stage = new MmiStage_SuspendDsp(mgr, 5000);
        assertTrue(stage.isExpectedResp(0x0E01, 0x5B, packet(0x5B, 0x0E01, (byte) 0)));
    }

    @Test
    public void aTakenListenerKeyKeepsItsListener() {
        List<String> first = record("app");
        List<String> second = record("app");
        // The notification goes through the listener manager, so only the listeners it keeps are
        // called.
        mgr.gLorvevelMmiListenerMgr.notifyDeviceName((byte) 0, true, false, "Bud");
        assertEquals(1, first.size());
        // The second listener under "app" was never kept, so it gets nothing.
        assertEquals(0, second.size());
    }
}
