/*
 * Immutable pair of a mode index and its name; the name String is kept as passed and may be null.
 */
package com.lorvevel.sdk.api.message;

/**
 * The name of a hearing aid mode.
 */
public class LorvevelHaSpecificModeName {
    private int index;
    private String name;

    public LorvevelHaSpecificModeName(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
