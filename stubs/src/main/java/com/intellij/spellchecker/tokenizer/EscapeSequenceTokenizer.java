// Stand-in for the host: a tokenizer for literals whose escapes are undone before checking.
package com.intellij.spellchecker.tokenizer;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import org.jetbrains.annotations.NotNull;

public abstract class EscapeSequenceTokenizer<T extends PsiElement> extends Tokenizer<T> {
  /** Hands the unescaped text on as one plain-text token starting at the given offset. */
  public static void processTextWithOffsets(@NotNull PsiElement element, @NotNull TokenConsumer consumer, @NotNull StringBuilder unescapedText,
                                            int @NotNull [] offsets, int startOffset) {
    String text = unescapedText.toString();
    consumer.consumeToken(element, text, false, startOffset, TextRange.allOf(text), PlainTextSplitter.getInstance());
  }
}
