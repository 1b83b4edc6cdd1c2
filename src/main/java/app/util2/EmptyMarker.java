/*
 * Stateless singleton; its private constructor leaves INSTANCE as the only instance created here.
 */
package app.util2;

public final class EmptyMarker {
    public static final EmptyMarker INSTANCE = new EmptyMarker();

    private EmptyMarker() {
    }
}
