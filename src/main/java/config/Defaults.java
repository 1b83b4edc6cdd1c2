package config;

/** App-wide defaults: the title a note gets when it has none, and the line separator of checklists. */
public final class Defaults {

    /**
     * Mutable and shared by the whole app; it starts empty.
     */
    public static String defaultTitle = "";

    /**
     * Read once when the class loads; on Android this is "\n".
     */
    public static final String CHECKLIST_SEPARATOR = System.getProperty("line.separator");
}
