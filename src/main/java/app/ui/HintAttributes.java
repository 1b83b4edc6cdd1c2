package app.ui;

/**
 * XML namespace of the custom view attributes.
 */
public abstract class HintAttributes {

    /**
     * Attribute lookups use this namespace, so it must equal the one layouts declare.
     */
    public static String namespaceUri = "http://schemas.android.com/apk/com.neopixl.pixlui";
}
