package app.util2;

public enum LazyThreadSafetyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    private static final app.enums.EnumEntryList entries = app.enums.EnumEntryLists.of(values());
}
