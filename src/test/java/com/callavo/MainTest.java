/*
 * Each test writes a program to a temporary file, runs Main.run with standard input replaced and
 * standard output and error captured, then checks the exit status and text. output expects status
 * 0 and returns what was printed; assertStops expects status 1 and a red message containing a
 * fragment. The streams are restored in a finally block so a failing run cannot leave later tests
 * writing into these buffers.
 */
package com.callavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs program files through Main, as a user would, and reads what they print.
 */
class MainTest {

    /**
     * Error lines begin with this ANSI red escape; assertStops checks for it as a prefix and the
     * warning test strips it by its length.
     */
    private static final String RED = "\u001B[31m";

    @TempDir
    Path dir;

    private int status;
    private String out;
    private String err;

    private void run(String program, String input) throws IOException {
        Path file = dir.resolve("programa.pcode");
        Files.writeString(file, program);
        InputStream in = System.in;
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            // System.in is replaced before Main.run, because Interpreter builds its reader from
            // System.in when it is constructed.
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
            // Autoflush and UTF-8 let the Portuguese messages, with their accented letters, decode
            // back intact.
            System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
            status = Main.run(file.toString());
        } finally {
            System.setIn(in);
            System.setOut(stdout);
            System.setErr(stderr);
        }
        out = outBytes.toString(StandardCharsets.UTF_8);
        err = errBytes.toString(StandardCharsets.UTF_8);
    }

    private String output(String program) throws IOException {
        run(program, "");
        // The captured error text is the failure message, so a broken program shows its own error.
        assertEquals(0, status, err);
        return out;
    }

    private void assertStops(String program, String message) throws IOException {
        run(program, "");
        assertEquals(1, status, program);
        assertTrue(err.startsWith(RED) && err.contains(message), err);
    }

    @Test
    void runsAProgramFileWithInputAndOutput() throws IOException {
        // swap leaves 41 above 2.5, so out prints 41 then 2.5; the blank line is accepted; in
        // reads 7, to int and dup copy it, out prints one copy and pop drops the other.
        run("push \"Oi\"\nout\npush 41\npush 2.5\nswap\nout\nout\n\nin\nto int\ndup\nout\npop\n", "7\n");
        assertEquals(0, status, err);
        assertEquals("Oi\n41\n2.5\n7\n", out);
    }

    @Test
    void checksTheWholeProgramBeforeRunning() throws IOException {
        // The missing argument is on the third line, yet push 1 and out print nothing, because the
        // whole program is checked before it runs.
        assertStops("push 1\nout\npush\n", "Erro, instrução precisa de um argumento do tipo NUMBER");
        assertEquals("", out);
        assertStops("to 5\n", "tipo DATA_TYPE");
        assertStops("push int\n", "-> push C");
        assertStops("ujp 3\n", "-> ujp L");
        assertStops("fjp \"x\"\n", "-> fjp L");
        assertStops("tjp true\n", "-> tjp L");
        assertStops("frob\n", "Erro, instrução não reconhecida 'frob'");
        assertStops("a:\npush 1\nout\na:\n", "Erro, rótulo 'a' já foi definido.");
        assertEquals("", out);

        // A syntax error gives status 1 and no output; its message is not checked.
        run("push 1 2\nout\n", "");
        assertEquals(1, status);
        assertEquals("", out);

        // An unexpected argument only warns: the warning goes to standard output with the red
        // prefix and reset, and the program still prints 2.
        assertEquals("WARNING[2, 4]:\u001B[0m A instrução 'pop' não recebe argumentos!\n2\n",
                output("push 1\npop 3\npush 2\nout\n").substring(RED.length()));
    }

    @Test
    void pushesEveryKindOfConstantAndMovesThem() throws IOException {
        // The address &7 prints as 7, the text of its long value; the stack is last in, first out,
        // so true prints before c.
        assertEquals("true\nc\n7\n-3\ns\ns\n", output("push &7\npush 'c'\npush true\nout\nout\nout\npush 9\npush -3\nout\npop\npush \"s\"\ndup\nout\nout\n"));
        assertStops("pop\n", "Erro, a pilha está vazia.");
    }

    @Test
    void convertsBetweenTypes() throws IOException {
        assertEquals("3\ntrue\n2\nx\n5.0\n2.5\n9\n", output("push 3.7\nto int\nout\npush \"true\"\nto boolean\nout\npush 12\nto string\nsln\nout\n"
                + "push \"xyz\"\nto char\nout\npush 5\nto double\nout\npush \"2.5\"\nto float\nout\npush 'c'\npush 9\nto long\nout\n"));
        assertStops("push \"x\"\nto int\n", "Erro, não é possível converter 'x' para int");
        assertStops("push 1\nto boolean\n", "para boolean");
        assertStops("push \"\"\nto char\n", "para char");
    }

    @Test
    void calculates() throws IOException {
        // 7 / 2 gives 3.5, 1 / 0 gives Infinity, and the last two lines show growth from int to
        // LONG and from long to DOUBLE.
        assertEquals("7\n4\n42\n3.5\nInfinity\n1\n6000000000\n9.223372036854776E18\n",
                output("push 10\npush 3\nsub\nout\npush 2.5\npush 1.5\nadd\nout\npush 6\npush 7\nmul\nout\npush 7\npush 2\ndiv\nout\n"
                        + "push 1\npush 0\ndiv\nout\npush 7\npush 3\nmod\nout\npush 3000000000\npush 2\nmul\nout\n"
                        + "push 9223372036854775807\npush 1\nadd\nout\n"));
        assertStops("push \"a\"\npush 1\nadd\n", "Erro, esperado um número, encontrado STRING");
    }

    @Test
    void compares() throws IOException {
        // 2 equ 2.0 compares across types, 3 let 2 is false, true grt false uses Boolean ordering
        // and 'b' grt 'a' compares text.
        assertEquals("true\nfalse\ntrue\ntrue\ntrue\ntrue\ntrue\n",
                output("push 2\npush 2.0\nequ\nout\npush 3\npush 2\nlet\nout\npush 3\npush 3\ngte\nout\npush 2\npush 3\nlte\nout\n"
                        + "push \"a\"\npush \"b\"\nneq\nout\npush true\npush false\ngrt\nout\npush 'b'\npush 'a'\ngrt\nout\n"));
        assertStops("push 1\npush \"a\"\nequ\n", "Erro, não é possível comparar INT com STRING");
    }

    @Test
    void combinesBooleans() throws IOException {
        assertEquals("false\ntrue\nfalse\ntrue\n",
                output("push true\npush false\nand\nout\npush false\npush true\nor\nout\npush true\npush true\nxor\nout\npush false\nnot\nout\n"));
        assertStops("push true\npush 1\nand\n", "Erro, esperado um valor do tipo BOOLEAN, encontrado INT");
    }

    @Test
    void shiftsIntsAndLongs() throws IOException {
        assertEquals("8\n-4\n6000000000\n", output("push 1\npush 3\nshl\nout\npush -16\npush 2\nshr\nout\npush 3000000000\npush 1\nshl\nout\n"));
        assertStops("push 1.5\npush 1\nshl\n", "tipo LONG, encontrado DOUBLE");
    }

    @Test
    void measuresAndJoinsStrings() throws IOException {
        assertEquals("3\nabcd\n", output("push \"abc\"\nsln\nout\npush \"ab\"\npush \"cd\"\nsct\nout\n"));
        assertStops("push 'c'\nsln\n", "tipo STRING, encontrado CHAR");
    }

    @Test
    void storesAndLoads() throws IOException {
        // Storing "b" at &2 replaces "a"; &5 was never stored, and a plain INT is not an address.
        assertEquals("b\n1\n", output("push &1\npush 1\nsto\npush &2\npush \"a\"\nsto\npush &2\npush \"b\"\nsto\npush &2\nlod\nout\npush &1\nlod\nout\n"));
        assertStops("push &5\nlod\n", "Endereço de memória inválido: 5");
        assertStops("push 5\nlod\n", "tipo ADDRESS, encontrado INT");
    }

    @Test
    void jumpsByLabels() throws IOException {
        // The loop stores 3 at &0 and prints and decrements it while it stays above 0, printing 3,
        // 2 and 1; then show prints fim and ret returns to hlt, which keeps show from running a
        // second time.
        assertEquals("3\n2\n1\nfim\n", output("push &0\npush 3\nsto\nloop:\npush &0\nlod\ndup\nout\npush 1\nsub\npush &0\nswap\nsto\n"
                + "push &0\nlod\npush 0\ngrt\ntjp loop\npush \"fim\"\npush \"show\"\ncall\nhlt\nshow:\nout\nret\n"));
        // The first fjp must jump, since out would otherwise pop an empty stack; fjp b then does
        // not jump on true, and ujp c skips b.
        assertEquals("a\n", output("push false\nfjp a\nout\na:\npush true\nfjp b\nujp c\nb:\npush \"b\"\nout\nc:\npush \"a\"\nout\n"));
        assertStops("ujp nowhere\n", "Erro, rótulo 'nowhere' não foi definido.");
        assertStops("push 1\ntjp a\na:\n", "tipo BOOLEAN, encontrado INT");
    }

    @Test
    void callsNestedSubroutines() throws IOException {
        // f prints 1 and calls g, which prints 2 and returns into f; f returns, the main part
        // prints 3, and hlt keeps f from running again.
        assertEquals("1\n2\n3\n", output("push \"f\"\ncall\npush 3\nout\nhlt\nf:\npush 1\nout\npush \"g\"\ncall\nret\ng:\npush 2\nout\nret\n"));
        assertStops("ret\n", "Erro, 'ret' sem um 'call' pendente.");
    }
}
