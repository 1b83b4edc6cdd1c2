package app.io;

import java.io.Closeable;

public abstract class IoUtils {
  /**
   * Closes the resource; when a primary failure is given, a close failure is handed to addSuppressed
   * together with it instead of replacing it.
   */
  public static final void closeSuppressed(Closeable closeable, Throwable throwable) {
    try {
      if (closeable != null) {
        if (throwable == null) {
          closeable.close();
        } else {
          try {
            closeable.close();
          } catch (Throwable closeError) {
            kotlin.ExceptionsKt.addSuppressed(throwable, closeError);
          }
        }
      }
    } catch (Throwable undeclared) {
      // Anything thrown, checked or not, leaves this method unwrapped.
      throw rethrow(undeclared);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
