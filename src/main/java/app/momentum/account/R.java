package app.momentum.account;

public final class R {
    private R() {}
}
