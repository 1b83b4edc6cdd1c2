/*
 * Declares a read-only description of a type: its fully qualified name, kind, annotations and
 * nullability, plus indexed elements with names, nested descriptors, type arguments and
 * per-element nullability. DescriptorDefaults holds static fallbacks that take the descriptor as
 * $this and return fixed values without reading it.
 */
package app.model;

import java.util.List;

import kotlin.collections.CollectionsKt;

public interface Descriptor {
   int indexOfName(String name);

   List getTypeArguments(int index);

   String getFqName();

   List getAnnotations();

   int getElementCount();

   String getElementName(int index);

   Descriptor getElementDescriptor(int index);

   ElementKind getKind();

   boolean isInline();

   boolean isNullable();

   boolean isNullableAt(int index);

   public abstract static class DescriptorDefaults {
      /**
       * Always returns the shared empty list from CollectionsKt, whatever the descriptor holds.
       */
      public static List emptyAnnotations(Descriptor $this) {
         return CollectionsKt.emptyList();
      }

      public static boolean isReified(Descriptor $this) {
         return false;
      }

      public static boolean isValueClass(Descriptor $this) {
         return false;
      }
   }
}
