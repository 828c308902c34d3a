/*
 * Executes the command map that TokenMapper builds, stepping nextIndex from 0 and sending each
 * command's text through one switch that works on a stack of typed values. Jumps and calls
 * overwrite nextIndex through the label map, call saves the return point on returnStack and ret
 * restores it. Memory cells go through MemoryManager and in reads lines from standard input.
 * Errors surface as RuntimeException (readLine wraps I/O failures as UncheckedIOException), so
 * Main's catch prints them and returns 1.
 */
package com.callavo.interpreter;

import com.callavo.PCodeParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.antlr.v4.runtime.Token;

/**
 * Second pass: runs the commands that TokenMapper indexed, from index 0, on a stack of values.
 * Every error is a RuntimeException whose message is shown to the user.
 */
public class Interpreter {

    /**
     * run bounds its loop by size() and looks commands up by index, so keys must run from 0 to
     * size()-1 with no gaps.
     */
    private final Map<Integer, ComandoData> instructionSequenceMap;
    /**
     * A jump resumes at the label command itself, which run then skips.
     */
    private final Map<String, Integer> labelIndexMap;

    /**
     * The head of the deque is the top of the stack; binary commands pop their right operand
     * first.
     */
    private final Deque<DataTypeFlag> stack = new ArrayDeque<>();
    /**
     * Holds the index after each call, so nested calls unwind in reverse: g returns into f before
     * f returns to its caller.
     */
    private final Deque<Integer> returnStack = new ArrayDeque<>(); // Retornos pendentes de call
    private final MemoryManager memory = new MemoryManager();
    /**
     * One reader serves the whole run, so lines it has buffered ahead are still there for the next
     * in.
     */
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

    private int nextIndex = 0; // Índice da próxima instrução

    public Interpreter(Map<Integer, ComandoData> instructionSequenceMap, Map<String, Integer> labelIndexMap) {
        this.instructionSequenceMap = instructionSequenceMap;
        this.labelIndexMap = labelIndexMap;
    }

    public void run() {
        while (nextIndex < instructionSequenceMap.size()) {
            // The index advances before execution, so call saves the command after itself and a
            // jump simply replaces the advanced value.
            ComandoData comando = instructionSequenceMap.get(nextIndex++);
            // Um rótulo só marca a sua posição
            if (comando.instruction().getType() != PCodeParser.LABEL) {
                execute(comando.instruction().getText(), comando.value());
            }
        }
    }

    private void execute(String instruction, Token value) {
        switch (instruction) {
            // The argument token becomes a typed Data through constant.
            case "push" -> stack.push(constant(value));
            case "pop" -> pop();
            case "dup" -> {
                // dup pushes the same object twice, not a copy.
                DataTypeFlag top = pop();
                stack.push(top);
                stack.push(top);
            }
            case "swap" -> {
                DataTypeFlag top = pop();
                DataTypeFlag below = pop();
                stack.push(top);
                stack.push(below);
            }
            // Input is always STRING; a program needs to convert it, for example with to int,
            // before doing arithmetic.
            case "in" -> stack.push(new Data(TYPE.STRING, readLine()));
            case "out" -> System.out.println(pop().stringValue());
            // The argument is the target type's text, such as int or double.
            case "to" -> stack.push(convert(pop(), value.getText()));
            case "add", "sub", "mul", "div", "mod" -> {
                Number right = number(pop());
                Number left = number(pop());
                // The chosen overload is number(String), so the result comes back as text and is
                // retyped by size: 3000000000 times 2 becomes LONG 6000000000, and Long.MAX_VALUE
                // plus 1 becomes a DOUBLE.
                stack.push(number(switch (instruction) {
                    case "add" -> GenericCalculator.sum(left, right);
                    case "sub" -> GenericCalculator.sub(left, right);
                    case "mul" -> GenericCalculator.mult(left, right);
                    case "div" -> GenericCalculator.div(left, right);
                    default -> GenericCalculator.mod(left, right);
                }));
            }
            case "grt", "let", "gte", "lte", "equ", "neq" -> {
                DataTypeFlag right = pop();
                // With push 3, push 2 and let, compare(3, 2) is positive, so let pushes false.
                int order = compare(pop(), right);
                stack.push(new Data(TYPE.BOOLEAN, switch (instruction) {
                    case "grt" -> order > 0;
                    case "let" -> order < 0;
                    case "gte" -> order >= 0;
                    case "lte" -> order <= 0;
                    case "equ" -> order == 0;
                    default -> order != 0;
                }));
            }
            case "and", "or", "xor" -> {
                boolean right = (boolean) expect(pop(), TYPE.BOOLEAN);
                boolean left = (boolean) expect(pop(), TYPE.BOOLEAN);
                stack.push(new Data(TYPE.BOOLEAN, switch (instruction) {
                    case "and" -> left && right;
                    case "or" -> left || right;
                    default -> left ^ right;
                }));
            }
            case "not" -> stack.push(new Data(TYPE.BOOLEAN, !(boolean) expect(pop(), TYPE.BOOLEAN)));
            // Both shifts pop the count first and the value below it.
            case "shl", "shr" -> shift(instruction.equals("shl"));
            case "sln" -> stack.push(new Data(TYPE.INT, ((String) expect(pop(), TYPE.STRING)).length()));
            case "sct" -> {
                DataTypeFlag right = pop();
                // Any two values join by their text, left then right: push "ab", push "cd" gives
                // "abcd".
                stack.push(new Data(TYPE.STRING, pop().stringValue() + right.stringValue()));
            }
            case "sto" -> {
                // The value sits on top and the address below it, as in push &1, push 1, sto.
                DataTypeFlag stored = pop();
                memory.store((long) expect(pop(), TYPE.ADDRESS), stored);
            }
            case "lod" -> stack.push(memory.load((long) expect(pop(), TYPE.ADDRESS)));
            case "ujp" -> jump(value.getText());
            case "fjp" -> {
                // The condition is popped whether or not the jump is taken.
                if (!(boolean) expect(pop(), TYPE.BOOLEAN)) {
                    jump(value.getText());
                }
            }
            case "tjp" -> {
                if ((boolean) expect(pop(), TYPE.BOOLEAN)) {
                    jump(value.getText());
                }
            }
            case "call" -> {
                // The target label comes from the stack as a STRING, not from an argument: push
                // "show" then call.
                String label = (String) expect(pop(), TYPE.STRING);
                returnStack.push(nextIndex);
                jump(label);
            }
            case "ret" -> {
                if (returnStack.isEmpty()) {
                    throw new RuntimeException("Erro, 'ret' sem um 'call' pendente.");
                }
                nextIndex = returnStack.pop();
            }
            // Setting the index to size() ends run's loop after this command.
            case "hlt" -> nextIndex = instructionSequenceMap.size();
        }
    }

    private DataTypeFlag pop() {
        if (stack.isEmpty()) {
            throw new RuntimeException("Erro, a pilha está vazia.");
        }
        return stack.pop();
    }

    /**
     * The type check runs before the cast to Data, so a mismatch reports both type names instead
     * of failing the cast.
     */
    private Object expect(DataTypeFlag value, TYPE type) {
        if (value.getCellType() != type) {
            throw new RuntimeException("Erro, esperado um valor do tipo " + type + ", encontrado " + value.getCellType());
        }
        return ((Data) value).get();
    }

    private Number number(DataTypeFlag value) {
        // parseNumber returns null for non-numeric values, which becomes the user-facing error.
        Number number = GenericCalculator.parseNumber(value);
        if (number == null) {
            throw new RuntimeException("Erro, esperado um número, encontrado " + value.getCellType());
        }
        return number;
    }

    /**
     * INT when the text is a whole number in int range, LONG in long range, else DOUBLE.
     */
    private static Data number(String text) {
        try {
            return new Data(TYPE.INT, Integer.parseInt(text));
        } catch (NumberFormatException notInt) {
            // Text such as 3000000000 overflows int but fits long, so it becomes LONG; text such
            // as 2.5 fails both and becomes DOUBLE.
            try {
                return new Data(TYPE.LONG, Long.parseLong(text));
            } catch (NumberFormatException notLong) {
                return new Data(TYPE.DOUBLE, Double.parseDouble(text));
            }
        }
    }

    private static Data constant(Token value) {
        String text = value.getText();
        return switch (value.getType()) {
            case PCodeParser.NUMBER -> number(text);
            // The surrounding quotes are stripped from the string literal.
            case PCodeParser.STRING -> new Data(TYPE.STRING, text.substring(1, text.length() - 1));
            case PCodeParser.BOOL -> new Data(TYPE.BOOLEAN, Boolean.parseBoolean(text));
            // Index 1 skips the opening quote, so 'c' yields c.
            case PCodeParser.CHAR -> new Data(TYPE.CHAR, text.charAt(1));
            // Any other token type is read as an address: the first character, the & of &7, is
            // dropped and 7 is parsed as a long.
            default -> new Data(TYPE.ADDRESS, Long.parseLong(text.substring(1)));
        };
    }

    /**
     * Numbers convert by value; any other value is parsed from its text.
     */
    private static Data convert(DataTypeFlag value, String type) {
        // Numbers convert by value, so 3.7 to int truncates to 3; non-numbers parse their text, so
        // "2.5" to float gives 2.5.
        Number number = GenericCalculator.parseNumber(value);
        String text = value.stringValue();
        try {
            return switch (type) {
                case "int" -> new Data(TYPE.INT, number != null ? number.intValue() : Integer.parseInt(text));
                case "float" -> new Data(TYPE.FLOAT, number != null ? number.floatValue() : Float.parseFloat(text));
                case "long" -> new Data(TYPE.LONG, number != null ? number.longValue() : Long.parseLong(text));
                case "double" -> new Data(TYPE.DOUBLE, number != null ? number.doubleValue() : Double.parseDouble(text));
                case "string" -> new Data(TYPE.STRING, text);
                // Only the exact texts true and false convert; the number 1 has text "1" and fails
                // with the conversion message.
                case "boolean" -> switch (text) {
                    case "true", "false" -> new Data(TYPE.BOOLEAN, Boolean.parseBoolean(text));
                    default -> throw new NumberFormatException();
                };
                // Any type name other than the ones above takes the first character of the text;
                // an empty string throws StringIndexOutOfBoundsException, which becomes the
                // conversion error.
                default -> new Data(TYPE.CHAR, text.charAt(0));
            };
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            throw new RuntimeException("Erro, não é possível converter '" + text + "' para " + type);
        }
    }

    /**
     * Numbers compare by value across numeric types; strings and booleans within their own type;
     * CHAR and ADDRESS, which parseForComparison leaves out, by their text.
     */
    @SuppressWarnings("unchecked")
    private static int compare(DataTypeFlag left, DataTypeFlag right) {
        Comparable<?> leftValue = GenericCalculator.parseForComparison(left);
        Comparable<?> rightValue = GenericCalculator.parseForComparison(right);
        // If either side is left out, both sides compare by text, so 'b' grt 'a' compares "b" with
        // "a" and is true.
        if (leftValue == null || rightValue == null) {
            return left.stringValue().compareTo(right.stringValue());
        }
        if (leftValue instanceof Number l && rightValue instanceof Number r) {
            // Whole numbers compare as long, avoiding the precision a double loses above 2^53;
            // otherwise both compare as double, so 2 equ 2.0 is true.
            if (GenericCalculator.isWhole(l) && GenericCalculator.isWhole(r)) {
                return Long.compare(l.longValue(), r.longValue());
            }
            return Double.compare(l.doubleValue(), r.doubleValue());
        }
        // Non-numeric values of different classes, such as INT against STRING, cannot be compared.
        if (leftValue.getClass() != rightValue.getClass()) {
            throw new RuntimeException("Erro, não é possível comparar " + left.getCellType() + " com " + right.getCellType());
        }
        return ((Comparable<Object>) leftValue).compareTo(rightValue);
    }

    private void shift(boolean left) {
        int count = number(pop()).intValue();
        DataTypeFlag value = pop();
        // Java masks shift counts to 5 bits for int and 6 for long, so an int shifted by 33 moves
        // by 1; shr is arithmetic, so -16 shr 2 gives -4.
        if (value.getCellType() == TYPE.INT) {
            int bits = (int) ((Data) value).get();
            stack.push(new Data(TYPE.INT, left ? bits << count : bits >> count));
        } else {
            // Every value that is not INT must be LONG; a DOUBLE fails here.
            long bits = (long) expect(value, TYPE.LONG);
            stack.push(new Data(TYPE.LONG, left ? bits << count : bits >> count));
        }
    }

    private void jump(String label) {
        Integer index = labelIndexMap.get(label);
        // A label that was never defined fails only when the jump executes.
        if (index == null) {
            throw new RuntimeException("Erro, rótulo '" + label + "' não foi definido.");
        }
        nextIndex = index;
    }

    private String readLine() {
        try {
            String line = input.readLine();
            // End of input while in is waiting stops the program with its own message.
            if (line == null) {
                throw new RuntimeException("Erro, a entrada terminou antes de 'in'.");
            }
            return line;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
