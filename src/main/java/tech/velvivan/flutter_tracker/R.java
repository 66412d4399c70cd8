package tech.velvivan.flutter_tracker;

public final class R {
    private R() {
    }
}
