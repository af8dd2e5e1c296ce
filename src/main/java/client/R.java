package client;

public final class R {
    private R() {
    }
}
