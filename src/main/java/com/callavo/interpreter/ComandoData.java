/*
 * Pairs an instruction token with its argument token, which is null when absent.
 */
package com.callavo.interpreter;

import org.antlr.v4.runtime.Token;

public record ComandoData(Token instruction, Token value) {
}
