/*
 * Arithmetic on interpreter numbers that returns printable strings: each operation first computes
 * a double result, and the format helper replaces it with an exact long result when both operands
 * are INT or LONG and the long operation succeeds. parseNumber and parseForComparison unwrap a
 * tagged value into the boxed Java type that its TYPE tag names.
 */
package com.callavo.interpreter;

import java.util.function.LongBinaryOperator;

public class GenericCalculator {

    public static String sum(Number n1, Number n2) {
        double n1Parsed = n1.doubleValue();
        double n2Parsed = n2.doubleValue();
        // For Integer 2 and Double 0.5, the double result 2.5 has a fraction, so "2.5" is
        // returned; for Integer 2 and 3, the exact path returns "5".
        double result = n1Parsed + n2Parsed;
        return format(n1, n2, Math::addExact, result);
    }

    public static String sub(Number n1, Number n2) {
        double n1Parsed = n1.doubleValue();
        double n2Parsed = n2.doubleValue();
        double result = n1Parsed - n2Parsed;
        return format(n1, n2, Math::subtractExact, result);
    }

    public static String mult(Number n1, Number n2) {
        double n1Parsed = n1.doubleValue();
        double n2Parsed = n2.doubleValue();
        double result = n1Parsed * n2Parsed;
        return format(n1, n2, Math::multiplyExact, result);
    }

    public static String div(Number n1, Number n2) {
        double n1Parsed = n1.doubleValue();
        double n2Parsed = n2.doubleValue();
        double result = n1Parsed / n2Parsed;
        // Division skips the exact long path, so whole operands also go through double: 7/2 gives
        // "3.5" and 6/3 gives "2".
        return itsAPureInteger(result) ? Long.toString((long) result) : Double.toString(result);
    }

    public static String mod(Number n1, Number n2) {
        double n1Parsed = n1.doubleValue();
        double n2Parsed = n2.doubleValue();
        double result = n1Parsed % n2Parsed;
        return format(n1, n2, (a, b) -> a % b, result);
    }

    /**
     * INT and LONG operands are computed exactly in long; when that overflows, or an operand is
     * FLOAT or DOUBLE, the double result is printed.
     */
    private static String format(Number n1, Number n2, LongBinaryOperator exact, double result) {
        if (isWhole(n1) && isWhole(n2)) {
            try {
                return Long.toString(exact.applyAsLong(n1.longValue(), n2.longValue()));
            } catch (ArithmeticException overflowOrZero) {
                // the double result stands: beyond the long range, or NaN for mod by zero
            }
        }
        return itsAPureInteger(result) ? Long.toString((long) result) : Double.toString(result);
    }

    /**
     * INT and LONG values, which double cannot hold exactly beyond two to the fifty-third power.
     */
    static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long;
    }

    private static boolean itsAPureInteger(double n) {
        // The cast truncates toward zero and clamps at the long bounds, so 3.5 gives 3 with a
        // difference of 0.5, and NaN gives 0 with a NaN difference that never equals zero.
        long nLong = (long) n;
        double fractionalPart = n - nLong;
        // Excluding Long.MAX_VALUE sends positive infinity and doubles at or above two to the
        // sixty-third, which the cast clamps with a zero difference, to Double.toString.
        return fractionalPart == 0 && nLong != Long.MAX_VALUE;
    }

    public static Number parseNumber(DataTypeFlag value) throws NumberFormatException {
        // Each branch casts get() to the boxed type its tag names, so a payload of another class
        // throws ClassCastException; the remaining tags return null.
        if (value.getCellType() == TYPE.INT) {
            return (int) ((Data) value).get();
        } else if (value.getCellType() == TYPE.FLOAT) {
            return (float) ((Data) value).get();
        } else if (value.getCellType() == TYPE.DOUBLE) {
            return (double) ((Data) value).get();
        } else if (value.getCellType() == TYPE.LONG) {
            return(Long) ((Data) value).get();
        }
        return null;
    }

    public static Comparable<?> parseForComparison(DataTypeFlag value) {
        if (value.getCellType() == TYPE.BOOLEAN) {
            // BOOLEAN and STRING are accepted here but not in parseNumber; ADDRESS and CHAR still
            // return null.
            return ((boolean) ((Data) value).get());
        } else if (value.getCellType() == TYPE.INT) {
            return (int) ((Data) value).get();
        } else if (value.getCellType() == TYPE.FLOAT) {
            return (float) ((Data) value).get();
        } else if (value.getCellType() == TYPE.DOUBLE) {
            return (double)((Data) value).get();
        } else if (value.getCellType() == TYPE.LONG) {
            return ((long) ((Data) value).get());
        } else if (value.getCellType() == TYPE.STRING) {
            return ((String) ((Data) value).get());
        }
        return null;
    }
}
