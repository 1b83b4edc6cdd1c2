/*
 * Wraps a provider so that its first result is computed once and then returned to every caller on
 * any thread. get reads the volatile instance without a lock and enters the synchronized
 * initialize only while the sentinel is still there. initialize checks again, calls the delegate,
 * stores the result and drops the delegate. of is the entry point and avoids wrapping twice.
 */
package app.di3;

/** Caches the first value returned by the delegate provider. */
public final class DoubleCheck<T> implements Provider<T> {

  /**
   * A private sentinel is used instead of null, so a delegate that returns null is still cached
   * and is not called again.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> delegate;
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheck(Provider<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      result = initialize();
    }

    return (T) result;
  }

  private synchronized Object initialize() {
    Object local = instance;
    // Second check under the lock: another thread may have finished initializing between the
    // unlocked read in get and taking the monitor here.
    if (local != UNINITIALIZED) {
      return local;
    }

    local = delegate.get();
    // instance is read again because delegate.get can re-enter this provider on the same thread
    // (the monitor is reentrant) and store a value first. reconcile rejects a second result that
    // differs from it.
    instance = reconcile(instance, local);

    // The delegate is no longer needed once the instance is cached.
    delegate = null;

    return local;
  }

  public static <T> Provider<T> of(Provider<T> delegate) {
    Preconditions.requireNotNull(delegate);
    // An existing DoubleCheck is returned as is, so no second layer of caching is added.
    if (delegate instanceof DoubleCheck) {
      return delegate;
    }

    return new DoubleCheck<T>(delegate);
  }

  private static Object reconcile(Object pre, Object post) {
    // A recursive call that produced the very same object is accepted; only a different object is
    // an error.
    if (pre != UNINITIALIZED && pre != post) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + pre
              + " & "
              + post
              + ". This is likely due to a circular dependency.");
    }

    return post;
  }
}
