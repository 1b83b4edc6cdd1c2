package app.di2;

/**
 * Holds no bindings; used only as the key type for the startup reminder check injector.
 */
public class CheckRemindersModule {

    /**
     * Stateless; a fresh instance per injector is enough.
     */
    public CheckRemindersModule() {
    }
}
