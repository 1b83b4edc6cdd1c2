/*
 * Interface for a value that can also report whether it has already been initialized.
 */
package app.util2;

public interface Lazy {
    Object getValue();

    boolean isInitialized();
}
