package app.util2;

final class DefaultConfig {
    public static final DefaultConfig INSTANCE = new DefaultConfig();

    private DefaultConfig() {
    }

    public static final DialogPickers getDefaults() {
        return new DialogPickers(2, 1, 0);
    }
}
