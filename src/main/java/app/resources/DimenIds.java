/*
 * Holds two fixed integer resource identifiers as compile-time constants.
 */
package app.resources;

public abstract class DimenIds {

    public static final int firstDimenId = 0x7f070063;

    public static final int secondDimenId = 0x7f070064;
}
