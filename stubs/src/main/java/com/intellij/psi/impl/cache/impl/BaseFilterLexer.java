// Stand-in for the host: a lexer that hands the words of each token it passes to an occurrence consumer; here it records nothing.
package com.intellij.psi.impl.cache.impl;

import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.Lexer;

import org.jetbrains.annotations.NotNull;

public abstract class BaseFilterLexer extends DelegateLexer {
  protected final OccurrenceConsumer myOccurrenceConsumer;

  protected BaseFilterLexer(@NotNull Lexer originalLexer, @NotNull OccurrenceConsumer occurrenceConsumer) {
    super(originalLexer);
    myOccurrenceConsumer = occurrenceConsumer;
  }

  protected final void addOccurrenceInToken(int occurrenceMask) {
  }

  protected final void scanWordsInToken(int occurrenceMask, boolean mayHaveFileRefs, boolean mayHaveEscapes) {
  }

  protected final void advanceTodoItemCountsInToken() {
  }
}
