package com.callavo.interpreter;

import com.callavo.PCodeBaseVisitor;
import com.callavo.PCodeParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.antlr.v4.runtime.Token;

/**
 * First pass over the parse tree. It gives each command an index, records label positions and
 * validates arguments before anything runs.
 */
public class TokenMapper extends PCodeBaseVisitor<Token> {

    private final Map<String, Integer> labelIndexMap = new HashMap<>();    // Mapeamento de rótulos -> índices
    private final Map<Integer, ComandoData> instructionSequenceMap = new HashMap<>(); // Mapeamento de índices -> instruções (Token, Valor)

    private int currentIndex = 0; // Índice atual da instrução

    /**
     * Instructions whose argument is mandatory. They are checked before allInstrucoes, so "to" and
     * "push" are validated here even though they appear in both lists.
     */
    private List<ArgError> needArgs;

    /**
     * Names in neither list are rejected as unknown instructions.
     */
    List<String> allInstrucoes = List.of(
            "in", "out", "push", "pop", "dup", "swap",
            "to", "add", "sub", "mul", "div", "mod", "grt", "let", "gte", "lte",
            "equ", "neq", "and", "or", "not", "xor",
            "lod", "sto", "ujp", "fjp", "tjp", "call", "ret",
            "shl", "shr", "sln", "sct", "hlt");

    record ArgError(String instruction, String message) {
    }

    public TokenMapper() {
        this.needArgs = new ArrayList<>();
        init();
    }

    @Override
    public Token visitProgram(PCodeParser.ProgramContext ctx) {
        for (PCodeParser.ComandoContext comando : ctx.comando()) {
            visitComando(comando);
            // Labels take an index too, so a label maps to its own entry in the sequence map, not
            // to the next instruction.
            currentIndex++; // Incrementa o índice a cada instrução visitada
        }
        return null; // Retorna null, pois não estamos retornando um único Token aqui
    }

    private void init() {

        // Instruções de conversão
        needArgs.add(new ArgError("to", "Erro, instrução precisa de um argumento do tipo DATA_TYPE -> to A: Converte o valor do topo da pilha em A"));

        // Instruções de pilha
        needArgs.add(new ArgError("push", "Erro, instrução precisa de um argumento do tipo NUMBER, STRING, BOOL ou ADDRESS -> push C: Insere `C` no topo da pilha"));

        // Instruções de controle de fluxo
        needArgs.add(new ArgError("ujp", "Erro, instrução precisa de um argumento do tipo LABEL -> ujp L: Salta para a instrução marcada com `L`"));
        needArgs.add(new ArgError("fjp", "Erro, instrução precisa de um argumento do tipo LABEL -> fjp L: Salta para a instrução marcada com `L` se o topo da pilha for falso"));
        needArgs.add(new ArgError("tjp", "Erro, instrução precisa de um argumento do tipo LABEL -> tjp L: Salta para a instrução marcada com `L` se o topo da pilha for verdadeiro"));
    }

    @Override
    public Token visitComando(PCodeParser.ComandoContext ctx) {

        if (ctx.LABEL() != null) {
            // Registra a associação do rótulo ao índice da instrução atual
            String lbl = ctx.LABEL().getText().substring(0, ctx.LABEL().getText().length() - 1); // Remove ':' do rótulo
            // Duplicate label names fail here. Labels used before their definition are not checked
            // in this pass.
            if (labelIndexMap.containsKey(lbl)) {
                throw new RuntimeException("Erro, rótulo '" + lbl + "' já foi definido.");
            } else {
                labelIndexMap.put(lbl, currentIndex); // Mapeia rótulo -> índice atual

                // Armazena a instrução no mapa de sequência
                instructionSequenceMap.put(currentIndex, new ComandoData(ctx.LABEL().getSymbol(), null)); // Mapeia índice -> instrução (rótulo sem valor)
            }
        } else if (ctx.ID() != null) {

            // Obtém o ID da instrução
            Token id = ctx.ID().getSymbol();

            // Obtém o valor (se houver)
            Token valor = ctx.valor() != null ? visitValor(ctx.valor()) : null;

            // Validation happens before storing, so a rejected command never enters the sequence
            // map.
            checkArgs(id, valor);

            ComandoData data = new ComandoData(id, valor);

            // Armazena a instrução no mapa de sequência
            instructionSequenceMap.put(currentIndex, data); // Mapeia índice -> instrução (ID e valor)
        } else {
            throw new RuntimeException("Erro, instrução inválida ou desconhecida.");
        }
        return null; // Retorna null, pois não estamos retornando um único Token aqui
    }

    private void checkArgs(Token id, Token valor) {

        // Exact, case-sensitive match on the token text.
        Optional<ArgError> commandOpt = needArgs.stream().filter(e -> e.instruction().equals(id.getText())).findFirst();
        if (commandOpt.isPresent()) {

            ArgError cmd = commandOpt.get();

            if (valor == null) {
                throw new RuntimeException(cmd.message());
            }

            switch (cmd.instruction()) {

                // Instruções que requerem um argumento do tipo DATA_TYPE
                case "to" -> {
                    if (valor.getType() != PCodeParser.DATA_TYPE) {
                        throw new RuntimeException("Erro, instrução precisa de um argumento do tipo DATA_TYPE (int, float, long, double, string, boolean, char) -> to A");
                    }
                }

                // Instruções que requerem um argumento do tipo LABEL (token ID)
                case "ujp", "fjp" -> {
                    if (valor.getType() != PCodeParser.ID) {
                        throw new RuntimeException("Erro, instrução precisa de um argumento do tipo LABEL(ID) -> " + cmd.instruction() + " L");
                    }
                }
                case "tjp" -> {
                    if (valor.getType() != PCodeParser.ID) {
                        throw new RuntimeException("Erro, instrução precisa de um argumento do tipo LABEL(ID) -> " + cmd.instruction() + " L");
                    }
                }

                // Instruções que requerem um argumento do tipo NUMBER, STRING, BOOL, CHAR ou ADDRESS
                case "push" -> {
                    if (valor.getType() != PCodeParser.NUMBER &&
                            valor.getType() != PCodeParser.STRING &&
                            valor.getType() != PCodeParser.BOOL &&
                            valor.getType() != PCodeParser.CHAR &&
                            valor.getType() != PCodeParser.ADDRESS) {
                        throw new RuntimeException("Erro, instrução precisa de um argumento do tipo NUMBER, STRING, BOOL, CHAR ou ADDRESS -> push C");
                    }

                }
            }
        } else if (allInstrucoes.contains(id.getText())) {
            // An extra argument only warns. The command is still stored with its value.
            if (valor != null) {
                Util.printWarning(valor, "A instrução '" + id.getText() + "' não recebe argumentos!");
            }
        } else {
            throw new RuntimeException("Erro, instrução não reconhecida '" + id.getText() + "'");
        }
    }


    @Override
    public Token visitValor(PCodeParser.ValorContext ctx) {
        if (ctx.NUMBER() != null) {
            return ctx.NUMBER().getSymbol();
        } else if (ctx.STRING() != null) {
            return ctx.STRING().getSymbol();
        } else if (ctx.ADDRESS() != null) {
            return ctx.ADDRESS().getSymbol();
        } else if (ctx.BOOL() != null) {
            return ctx.BOOL().getSymbol();
        } else if (ctx.DATA_TYPE() != null) {
            return ctx.DATA_TYPE().getSymbol();
        } else if (ctx.CHAR() != null) {
            return ctx.CHAR().getSymbol();
        } else {
            // A value that matches none of the kinds above is taken as an ID, which is how jump
            // targets are written.
            return ctx.ID().getSymbol();
        }
    }

    // Método para obter o mapa de rótulos -> índices
    public Map<String, Integer> getLabelIndexMap() {
        // Returns the internal map itself, not a copy.
        return labelIndexMap;
    }

    // Método para obter o mapa de índices -> instruções
    public Map<Integer, ComandoData> getInstructionSequenceMap() {
        return instructionSequenceMap;
    }
}
