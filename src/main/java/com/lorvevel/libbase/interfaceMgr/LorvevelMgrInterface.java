package com.lorvevel.libbase.interfaceMgr;

/** A manager on a host; destroy releases what it registered there. */
public interface LorvevelMgrInterface {
    void destroy();
}
