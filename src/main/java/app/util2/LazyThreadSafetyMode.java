/*
 * Three-constant enum whose entries field caches the constants as a Kotlin EnumEntries list built
 * from values().
 */
package app.util2;

public enum LazyThreadSafetyMode {
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
