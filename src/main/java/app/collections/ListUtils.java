/*
 * Wraps Arrays.asList, returning a fixed-size list view backed by the given array.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

abstract class ListUtils {
    static List asList(Object[] object) {
        return Arrays.asList(object);
    }
}
