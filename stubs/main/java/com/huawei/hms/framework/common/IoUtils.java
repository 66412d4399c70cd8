// Stand-in for the HMS framework's IoUtils (not served by any registry): closes quietly.
package com.huawei.hms.framework.common;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
    public static void closeSecure(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing to do: the stream is being given up.
        }
    }
}
