// Stand-in for the host: splits a PSI element's text into words for the spellchecker.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class Tokenizer<T extends PsiElement> {
  public abstract void tokenize(@NotNull T element, @NotNull TokenConsumer consumer);
}
