package com.lorvevel.libmmi1562.model;

/**
 * The antenna report of a 1562 device: the same reply layout as libmmi's AntennaInfo reads.
 */
public class AntennaInfo extends com.lorvevel.libmmi.model.AntennaInfo {
    public AntennaInfo(byte[] packet) {
        super(packet);
    }
}
