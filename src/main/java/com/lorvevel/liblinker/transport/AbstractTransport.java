/*
 * Holds the shared packet plumbing for link transports: an outgoing and an incoming packet queue,
 * plus a raw byte buffer for received bytes that are not yet framed. Subclasses implement the two
 * parse methods. One cuts outgoing data into transmit packets. The other collects incoming bytes
 * in rxBuffer until complete packets can be pushed onto the receive queue. Readers take a packet
 * with a front getter and then remove it with the matching pop call, since reading never removes
 * it. Each queue helper locks on the queue object itself and logs failures rather than throwing
 * them.
 */
package com.lorvevel.liblinker.transport;

import com.lorvevel.liblinker.common.CircularArrayList;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

public abstract class AbstractTransport {

    /**
     * Static, so the value is shared by every transport instance and subclass.
     */
    public static String logTag= "AbstractTransport";
    public CircularArrayList<byte[]> txPacketQueue;
    public CircularArrayList<byte[]> rxPacketQueue;
    public ArrayList<Byte> rxBuffer;

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public enum Type {
        Bypass,
        H4,
        H5,
        Ascii,
        Nmea
    }

    public AbstractTransport() {
        txPacketQueue = new CircularArrayList<>(500);
        rxPacketQueue = new CircularArrayList<>(500);
        rxBuffer = new ArrayList<>();
    }

    /**
     * Any exception from the queue's add is logged and reported as false instead of propagating;
     * the other queue helpers follow the same pattern.
     */
    public final boolean addTxPacket(byte[] packet) {
        synchronized (txPacketQueue) {
            try {
                txPacketQueue.add(packet);
            } catch (Exception e) { logger.e(e); return false; }
            return true;
        }
    }
    public final boolean addRxPacket(byte[] packet) {
        synchronized (rxPacketQueue) {
            try {
                rxPacketQueue.add(packet);
            } catch (Exception e) { logger.e(e); return false; }
            return true;
        }
    }

    public final boolean clearTxPacketQueue() {
        synchronized (txPacketQueue) {
            try {
                txPacketQueue.clear();
            } catch (Exception e) { logger.e(e); return false; }
            return true;
        }
    }

    public final boolean clearRxPacketQueue() {
        synchronized (rxPacketQueue) {
            try {
                rxPacketQueue.clear();
            } catch (Exception e) { logger.e(e); return false; }
            return true;
        }
    }
    public final boolean clearRxBuffer() {
        synchronized (rxBuffer) {
            try {
                rxBuffer.clear();
            } catch (Exception e) { logger.e(e); return false; }
            return true;
        }
    }

    public abstract boolean parseTxDataToPacket(byte[] data, int maxLength);
    public abstract boolean parseRxDataToPacket(byte[] data);

    public final int getTxPacketQueueSize() {
        synchronized (txPacketQueue) {
            return txPacketQueue.size();
        }
    }
    public final int getRxPacketQueueSize() {
        synchronized (rxPacketQueue) {
            return rxPacketQueue.size();
        }
    }

    /**
     * Only peeks: the packet stays queued until popTxPacketFront is called; if get(0) throws, the
     * error is logged and null comes back.
     */
    public final byte[] getTxPacketFront() {
        synchronized (txPacketQueue) {
            try {
                byte[] packet = txPacketQueue.get(0);
                return packet;
            } catch (Exception e) { logger.e(e); }
            return null;
        }
    }
    public final byte[] getRxPacketFront() {
        synchronized (rxPacketQueue) {
            try {
                byte[] packet = rxPacketQueue.get(0);
                return packet;
            } catch (Exception e) { logger.e(e); }
            return null;
        }
    }

    /**
     * Exceptions from remove are logged and swallowed, so the caller gets no sign of whether a
     * packet was removed.
     */
    public final void popTxPacketFront() {
        synchronized (txPacketQueue) {
            try {
                txPacketQueue.remove(0);
            } catch (Exception e) { logger.e(e); }
            return;
        }
    }
    public final void popRxPacketFront() {
        synchronized (rxPacketQueue) {
            try {
                rxPacketQueue.remove(0);
            } catch (Exception e) { logger.e(e); }
            return;
        }
    }

    public final void setLogger(LorvevelLogger logger){
        this.logger = logger;
    }
}
