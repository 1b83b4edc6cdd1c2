package app.di3;

public abstract class Preconditions {
  /** Throws IllegalStateException if the given module instance is not set. */
  public static void requireSet(Object module, Class<?> moduleType) {
    // Only null counts as unset; the message uses the type's canonical name.
    if (module == null) {
      throw new IllegalStateException(moduleType.getCanonicalName() + " must be set");
    }
  }

  /** Throws if passed object is null */
  public static Object requireNotNull(Object object) {
    if (object == null) {
      throw new NullPointerException();
    }
    return object;
  }

  /** Throws if passed object is null */
  public static <T> T requireProvided(T object) {
    // Same null check as requireNotNull, with a message aimed at provider methods that must not
    // yield null.
    if (object == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    return object;
  }
}
