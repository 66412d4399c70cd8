package tech.ralmetro.dfu;

public final class R {
    private R() {
    }
}
