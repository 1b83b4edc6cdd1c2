/*
 * Abstract ElementKind subtype whose constructor hands null to the ElementKind super constructor.
 */
package app.model;

public abstract class DescriptorBase extends ElementKind {
   protected DescriptorBase() {
      super(null);
   }
}
