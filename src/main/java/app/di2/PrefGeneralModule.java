package app.di2;

/**
 * Holds no bindings; used only as the key type for the general settings injector.
 */
public class PrefGeneralModule {

    /**
     * Has no fields, so constructing it has no effect beyond the key type.
     */
    public PrefGeneralModule() {
    }
}
