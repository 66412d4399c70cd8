/*
 * Checks that Timber lines planted through nRFLoggerTree become inserts into a log session's
 * content provider, and that lines are dropped when no session opens. The inserts are read back
 * from Robolectric's shadow content resolver.
 */
package no.nordicsemi.android.log.timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.Logger;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class nRFLoggerTreeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void uproot() {
        // Timber keeps planted trees in static state, so they are removed after each test to keep
        // them from catching the next test's lines.
        Timber.uprootAll();
    }

    @Test
    public void timberLinesReachTheSession() {
        // A session URI with id 1 appended to the session content URI.
        Uri uri = LogContract.Session.CONTENT_URI.buildUpon().appendEncodedPath("1").build();
        Timber.plant(new nRFLoggerTree(Logger.openSession(context, uri)));
        Timber.tag("DFU").i("Done");

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        // The insert goes to a URI under the session's own URI.
        assertTrue(inserts.get(0).getUri().toString().startsWith(uri.toString()));
        // The line's tag is written in brackets before the message.
        assertEquals("[DFU] Done", inserts.get(0).getContentValues().getAsString(LogContract.Log.DATA));
    }

    @Test
    public void withoutTheLoggerAppLinesAreDropped() {
        nRFLoggerTree tree = new nRFLoggerTree(context, "session", "scope");
        // Built from a context and names, no session opens in this environment, so the tree has
        // nothing to write to.
        assertNull(tree.getSession());
        Timber.plant(tree);
        Timber.i("lost");
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
    }
}
