/*
 * Checks c.a with the application context from Robolectric: the route config name must yield
 * exactly the shown JSON text with its trailing newline, and a missing name and an empty name must
 * each yield an empty string.
 */
package com.huawei.hms.framework.network.grs.h;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetTextTest {
    @Test
    public void readsAnAssetsTextOrGivesEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("{\"services\":{}}\n", c.a("grs_sdk_global_route_config.json", context));
        assertEquals("", c.a("missing.json", context));
        assertEquals("", c.a("", context));
    }
}
