/*
 * Map key made of two strings, Addr and Role: two keys are equal when both strings match, and the
 * hash is the sum of the two string hashes.
 */
package com.lorvevel.libfota1568.fota.stage;

public class MapKey {

    public String Addr;
    public String Role;

    @Override
    public final boolean equals(final Object o) {
        final MapKey obj = (MapKey) o;
        return Addr.equals(obj.Addr) && Role.equals(obj.Role);
    }

    @Override
    public final int hashCode() {
        return Addr.hashCode() + Role.hashCode();
    }
}
