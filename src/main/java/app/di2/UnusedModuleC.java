/*
 * Declares an empty class with no fields, constructors or methods beyond Java's defaults.
 */
package app.di2;

public class UnusedModuleC {

}
