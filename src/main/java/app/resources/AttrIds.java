/*
 * Holds three fixed integer resource identifiers as compile-time constants.
 */
package app.resources;

public abstract class AttrIds {

    public static final int firstResId = 0x7f040034;

    public static final int secondResId = 0x7f0402bc;

    public static final int thirdResId = 0x7f0403c1;
}
