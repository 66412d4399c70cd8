package plus.fluttercommunity.dev.android_id;

public final class R {
    private R() {
    }
}
