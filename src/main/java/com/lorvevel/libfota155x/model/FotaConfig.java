package com.lorvevel.libfota155x.model;

/** Settings of one kind of update (single or dual). */
public class FotaConfig {
    public int batteryThreshold = 50;
    /** Milliseconds between page program commands. */
    public int programInterval = 0;
}
