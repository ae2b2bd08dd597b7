// Stand-in for the host: a word and to-do scanner that works through a filter lexer.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.Lexer;

import org.jetbrains.annotations.NotNull;

public interface IdAndToDoScannerBasedOnFilterLexer {
  @NotNull Lexer createLexer(@NotNull OccurrenceConsumer consumer);
}
