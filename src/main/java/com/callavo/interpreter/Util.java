/*
 * Prints warnings to standard output with a colored prefix; the Token overload adds the token's
 * line and zero-based column.
 */
package com.callavo.interpreter;

import org.antlr.v4.runtime.Token;

public class Util {

    public static void printWarning(Token token, String text) {
        System.out.println("\u001B[31mWARNING[" + token.getLine() + ", " + token.getCharPositionInLine() + "]:\u001B[0m "
                + text);
    }

    public static void printWarning(String text) {
        System.out.println("\u001B[31mWARNING:\u001B[0m " + text);
    }
}
