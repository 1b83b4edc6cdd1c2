package app.util;

public abstract class NoOp {

  /**
   * Deliberately empty; calling it has no effect.
   */
  public static void doNothing() {
    // do nothing
  }
}
