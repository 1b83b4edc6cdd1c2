/*
 * Holds one resource id, R.string.androidx_startup, assigned in a static initializer.
 */
package app.startup;

import ru.talrefen.protectednotes.R;

public abstract class ResourceConstants {
    public static final int resourceId;

    static {
        resourceId = R.string.androidx_startup;
    }
}
