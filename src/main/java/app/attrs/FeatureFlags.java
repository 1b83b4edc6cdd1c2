/*
 * Reports feature support and enablement; both static checks unconditionally return true.
 */
package app.attrs;

public abstract class FeatureFlags {

    public static boolean isSupported() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }
}
