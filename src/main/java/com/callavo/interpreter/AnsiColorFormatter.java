/*
 * Wraps text in ANSI terminal escape sequences: formatColor chooses a color code from the enum
 * constant and destacado applies one fixed style, and both end with a reset so later output is
 * unstyled.
 */
package com.callavo.interpreter;

public class AnsiColorFormatter {

    public static enum AnsiColor {
        AZUL, VERDE, VERMELHO;
    }

    public static String formatColor( AnsiColor color, String text) {
        String ansiColor;
        switch (color) {
            case AZUL:
                ansiColor = "\u001B[34m";
                break;
            case VERDE:
                ansiColor = "\u001B[32m";
                break;
            case VERMELHO:
                ansiColor = "\u001B[31m";
                break;
            default:
                ansiColor = "\u001B[0m";
        }
        return ansiColor + text + "\u001B[0m";
    }

    public static String destacado(String text) {
        return ("\u001B[1;92;40m" + text + "\u001B[m");
    }
}
