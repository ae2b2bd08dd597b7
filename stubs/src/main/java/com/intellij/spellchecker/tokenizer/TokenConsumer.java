// Stand-in for the host: receives the tokens a tokenizer finds in an element; here they are dropped.
package com.intellij.spellchecker.tokenizer;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;
import org.jetbrains.annotations.NotNull;

public abstract class TokenConsumer {
  public void consumeToken(@NotNull PsiElement element, @NotNull Splitter splitter) {
    consumeToken(element, false, splitter);
  }

  public void consumeToken(@NotNull PsiElement element, boolean useRename, @NotNull Splitter splitter) {
    String text = element.getText();
    consumeToken(element, text, useRename, 0, TextRange.allOf(text), splitter);
  }

  public abstract void consumeToken(@NotNull PsiElement element, @NotNull String text, boolean useRename, int offsetOfFirstCharInToken,
                                    @NotNull TextRange rangeToCheck, @NotNull Splitter splitter);
}
