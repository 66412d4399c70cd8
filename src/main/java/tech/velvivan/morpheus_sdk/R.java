package tech.velvivan.morpheus_sdk;

public final class R {
    private R() {
    }
}
