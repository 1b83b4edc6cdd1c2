/*
 * Singleton whose static getDefaults builds a new kotlin.KotlinVersion of 2.1.0 on each call.
 */
package app.util2;

final class DefaultConfig {
    public static final DefaultConfig INSTANCE = new DefaultConfig();

    private DefaultConfig() {
    }

    public static final kotlin.KotlinVersion getDefaults() {
        return new kotlin.KotlinVersion(2, 1, 0);
    }
}
