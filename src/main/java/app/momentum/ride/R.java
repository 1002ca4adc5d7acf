package app.momentum.ride;

/** Resource identifiers. */
public final class R {
  private R() {}
}
