package com.lorvevel.libfota155x;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Image files and waiting, for the update tests. */
public final class FotaImages {
    private FotaImages() {
    }

    /** A temporary .bin file holding the content. */
    public static String image(String name, byte[] content) throws Exception {
        File file = File.createTempFile(name, ".bin");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file.getPath();
    }

    /** length bytes that differ from page to page and from seed to seed. */
    public static byte[] content(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

    /** The events that start with "failed". */
    public static List<String> failures(List<String> events) {
        List<String> f = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("failed")) f.add(e);
        }
        return f;
    }

    /** Runs the main looper (100 ms of its clock a turn) until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
