// Stand-in for the host: picks the tokenizer the spellchecker uses for an element.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import org.jetbrains.annotations.NotNull;

public class SpellcheckingStrategy {
  /** Yields no words, so nothing is checked. */
  public static final Tokenizer EMPTY_TOKENIZER = new Tokenizer() {
    @Override
    public void tokenize(@NotNull PsiElement element, @NotNull TokenConsumer consumer) {
    }
  };

  /** Checks the element's whole text as plain text. */
  public static final Tokenizer<PsiElement> TEXT_TOKENIZER = new Tokenizer<>() {
    @Override
    public void tokenize(@NotNull PsiElement element, @NotNull TokenConsumer consumer) {
      consumer.consumeToken(element, PlainTextSplitter.getInstance());
    }
  };

  /** With no language rule, nothing is checked. */
  public @NotNull Tokenizer getTokenizer(PsiElement element) {
    return EMPTY_TOKENIZER;
  }
}
