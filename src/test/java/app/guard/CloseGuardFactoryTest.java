/*
 * Checks under Robolectric that newCloseGuard returns an object, and that two calls return two
 * different objects.
 */
package app.guard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloseGuardFactoryTest {
    @Test
    public void eachCallGivesANewGuard() {
        assertNotNull(CloseGuardFactory.newCloseGuard());
        assertNotSame(CloseGuardFactory.newCloseGuard(), CloseGuardFactory.newCloseGuard());
    }
}
