/*
 * Supplies new android.util.CloseGuard instances through one static method.
 */
package app.guard;

import android.util.CloseGuard;

public abstract class CloseGuardFactory {
    public static CloseGuard newCloseGuard() {
        return new CloseGuard();
    }
}
