/*
 * Reports whether a non-empty int array holds nothing but zeros.
 */
package app.util;

public abstract class ArrayUtils {

  public static boolean isAllZero(int[] array) {
    // Zero length yields false, so an empty array does not count as all-zero.
    if (array.length < 1) return false;

    for (int value : array) {
      if ( value != 0) return false;
    }
    return true;
  }
}
