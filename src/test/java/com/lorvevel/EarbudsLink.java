/*
 * Sets up, for tests, an SPP link to a RaceEarbuds device placed with its audio answers, plus two
 * helpers shared by the tests. The constructor places the earbuds and creates a LorvevelLinker on
 * the main looper. It then connects with a listener that starts init once the host connects and
 * raises a flag once the host is initialised, and drives the looper until the flag is set or 5 s
 * pass. recorder turns any listener interface into a log of its calls. waitFor is the
 * looper-driving loop that both the constructor and the tests use.
 */
package com.lorvevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.SppLinkParam;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import tech.velvivan.easleep.devices.RaceEarbuds;

/** An SPP link, initialised, to the earbuds stand-in with its audio and log answers. */
public final class EarbudsLink {
    public static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * The linker and the managers built on this link post their work through this main-looper
     * handler, so that work runs as the Robolectric looper is idled, as waitFor does.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SppLinkParam param = new SppLinkParam(ADDRESS);
    public final RaceEarbuds earbuds;
    public final GeneralHost host;
    public final LorvevelLinker linker;

    public EarbudsLink(Map<String, Object> args) throws Exception {
        // This writes into the caller's map and replaces any "with" entry already there, so the
        // audio answers are always included.
        args.put("with", java.util.Collections.singletonList("tech.velvivan.easleep.devices.RaceEarbudsAudio"));
        earbuds = RaceEarbuds.place(ADDRESS, args);
        linker = new LorvevelLinker(RuntimeEnvironment.getApplication(), handler);
        final AtomicBoolean ready = new AtomicBoolean();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override
            public void onHostConnected() {
                // Init is started from the connect callback, so it begins only after the host
                // reports the connection; onHostInitialized then sets the flag the constructor
                // waits on.
                linker.init(ADDRESS);
            }

            @Override
            public void onHostInitialized() {
                ready.set(true);
            }

            @Override
            public void onHostDisconnected() {
            }

            @Override
            public void onHostError(int errorCode) {
            }

            @Override
            public void onHostWaitingConnectable() {
            }
        });
        host = linker.connect(param, listeners);
        // waitFor does not throw when time runs out, so the constructor can return before the host
        // has initialised.
        waitFor(ready::get);
    }

    /** A listener of the interface that adds "method [arguments]" to calls for each callback. */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object's own methods are answered here rather than recorded. equals and hashCode
            // follow identity, so the proxy works as a map key, and toString gives "recorder".
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
            }
            // The proxy passes null args for a callback without parameters, so such a call is
            // logged as "name []". deepToString prints array arguments by their contents.
            calls.add(method.getName() + " " + Arrays.deepToString(args == null ? new Object[0] : args));
            return null;
        }));
    }

    /** Runs the main looper until the condition holds, 5 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 5 s deadline is wall-clock time. Each turn advances the looper's own clock by 1 ms
        // and runs the tasks that fall due, then sleeps 2 ms so work outside the looper can
        // progress.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(2);
        }
    }
}
