/*
 * Chooses which RandomGenerator strategy to build from the Android SDK level of the running
 * platform. The nested holder reads that level once, by reflection, when it is first touched.
 * createStrategy returns a ConcurrentRandom at level 34 and above, and also when the level could
 * not be read; otherwise it uses the parent's strategy.
 */
package app.compat2;

import app.compat.SdkAwareThrowable;

import random.concurrent.ConcurrentRandom;
import random.core.RandomGenerator;

public class SdkVersionChooser extends SdkAwareThrowable {
    public SdkVersionChooser() {
    }

    /**
     * An unknown level (null) counts as high enough, the same as any level at or above the
     * argument. For example, level 33 with argument 34 gives false, and null gives true.
     */
    private final boolean isSdkAtLeast(int SDK_INT) {
        Integer version = SdkVersion.SDK_INT;
        return version == null || version.intValue() >= SDK_INT;
    }

    @Override
    public RandomGenerator createStrategy() {
        return this.isSdkAtLeast(34) ? new ConcurrentRandom() : super.createStrategy();
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer SDK_INT;

        // Read via reflection; null when unavailable or not positive.
        static {
            Integer sdkInt;
            try {
                // The class is looked up by name so this code still loads where Android classes
                // are absent; a missing class or field throws and lands in the catch below.
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    sdkInt = (Integer) value;
                } else {
                    sdkInt = null;
                }
            } catch (Throwable e) {
                sdkInt = null;
            }
            SDK_INT = sdkInt != null && sdkInt.intValue() > 0 ? sdkInt : null;
        }

        private SdkVersion() {
        }
    }
}
