package app.di2;

/**
 * Holds no bindings; used only as the key type for the reminder job service injector.
 */
public class ReminderJobModule {

    /**
     * Nothing to configure; the instance carries no arguments.
     */
    public ReminderJobModule() {
    }
}
