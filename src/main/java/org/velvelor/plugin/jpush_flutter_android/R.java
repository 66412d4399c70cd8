package org.velvelor.plugin.jpush_flutter_android;

public final class R {
    private R() {
    }
}
