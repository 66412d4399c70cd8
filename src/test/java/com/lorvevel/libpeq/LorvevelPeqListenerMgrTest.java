/*
 * Checks that LorvevelPeqListenerMgr keeps only the first listener registered under a tag, using
 * EarbudsLink recorders that log each call as its name followed by its arguments.
 */
package com.lorvevel.libpeq;

import static org.junit.Assert.assertEquals;

import com.lorvevel.EarbudsLink;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LorvevelPeqListenerMgrTest {

    @Test
    public void aTagKeepsItsFirstListener() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        LorvevelPeqListenerMgr mgr = new LorvevelPeqListenerMgr();
        mgr.addListener("control", EarbudsLink.recorder(LorvevelPeqListener.class, first));
        mgr.addListener("control", EarbudsLink.recorder(LorvevelPeqListener.class, second));

        mgr.OnActionCompleted(LorvevelPeqMgr.Action.LoadUiData);

        // Only the first recorder saw the call, logged with its argument list.
        assertEquals("[OnActionCompleted [LoadUiData]]", first.toString());
        assertEquals("[]", second.toString());
    }
}
