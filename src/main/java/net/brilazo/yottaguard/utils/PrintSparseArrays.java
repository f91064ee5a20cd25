/*
 * Renders SparseArray and SparseBooleanArray contents as strings for display or logging, in the
 * form {key => value, ...}, in the arrays' key order.
 */
package net.brilazo.yottaguard.utils;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

public class PrintSparseArrays {

    /**
     * A null array gives "null" and an empty one gives "{}". Keys 3 -> "a" and 7 -> null print as
     * "{3 => a, 7 => null}".
     */
    public static String sparseArrayToString(final SparseArray< ? > sarr) {
        StringBuilder buffer = new StringBuilder();
        if (sarr == null) {
            return "null";
        }
        buffer.append('{');
        for (int i = 0; i < sarr.size(); i++) {
            buffer.append(sarr.keyAt(i));
            buffer.append(" => ");
            if (sarr.valueAt(i) == null) {
                buffer.append("null");
            }
            else {
                Object value = sarr.valueAt(i);
                // Only a SparseBooleanArray value is expanded. A nested SparseArray or any other
                // object prints through its own toString.
                if (value instanceof SparseBooleanArray) {
                    final SparseBooleanArray sBoolArr = (SparseBooleanArray) value;
                    buffer.append(sparseBooleanArrayToString(sBoolArr));
                }
                else {
                    buffer.append(sarr.valueAt(i).toString());
                }
            }

            // The separator goes only between entries, so there is no trailing ", " before the
            // closing brace.
            if (i < sarr.size() - 1) {
                buffer.append(", ");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Keys 1 -> true and 4 -> false print as "{1 => true, 4 => false}".
     */
    public static String sparseBooleanArrayToString(final SparseBooleanArray sarr) {
        StringBuilder buffer = new StringBuilder();
        if (sarr == null) {
            return "null";
        }
        buffer.append('{');
        for (int i = 0; i < sarr.size(); i++) {
            buffer.append(sarr.keyAt(i));
            buffer.append(" => ");
            buffer.append(sarr.valueAt(i));
            if (i < sarr.size() - 1) {
                buffer.append(", ");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
