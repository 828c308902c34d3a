/*
 * Reads one program file, parses it with the generated lexer and parser, validates it with
 * TokenMapper and then runs it with Interpreter. run returns the exit status rather than exiting,
 * which lets MainTest call it directly, and main hands that status to System.exit. Syntax errors,
 * an unreadable file and any RuntimeException from either pass all yield status 1; the file and
 * runtime errors are printed in red on standard error.
 */
package com.callavo;

import com.callavo.interpreter.AnsiColorFormatter;
import com.callavo.interpreter.AnsiColorFormatter.AnsiColor;
import com.callavo.interpreter.Interpreter;
import com.callavo.interpreter.TokenMapper;

import java.io.IOException;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

public class Main {

    public static void main(String[] args) {
        // Exactly one argument, the program path, is accepted; anything else prints the usage line
        // and exits with 1.
        if (args.length != 1) {
            System.err.println("Uso: java -jar pcode.jar programa.pcode");
            System.exit(1);
        }
        System.exit(run(args[0]));
    }

    /**
     * Parses, checks and runs the program file; returns the exit status.
     */
    static int run(String fileName) {
        try {
            PCodeParser parser = new PCodeParser(new CommonTokenStream(new PCodeLexer(CharStreams.fromFileName(fileName))));
            PCodeParser.ProgramContext program = parser.program();
            // Syntax errors stop here, before either pass, so nothing runs and nothing is printed
            // by the program.
            if (parser.getNumberOfSyntaxErrors() > 0) {
                return 1;
            }
            // Primeira passagem: valida os comandos e mapeia os rótulos; nada roda se ela falhar
            TokenMapper mapper = new TokenMapper();
            mapper.visitProgram(program);
            // Segunda passagem: executa as instruções
            new Interpreter(mapper.getInstructionSequenceMap(), mapper.getLabelIndexMap()).run();
            return 0;
        } catch (IOException e) {
            System.err.println(AnsiColorFormatter.formatColor(AnsiColor.VERMELHO, "Erro, não foi possível ler o arquivo '" + fileName + "'"));
        } catch (RuntimeException e) {
            System.err.println(AnsiColorFormatter.formatColor(AnsiColor.VERMELHO, e.getMessage()));
        }
        return 1;
    }
}
