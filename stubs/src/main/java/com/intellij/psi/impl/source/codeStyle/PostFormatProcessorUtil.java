// Stand-in for the host: runs a post-format pass given as a function of (root element, range) over an element or a range of a file.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

import java.util.function.BiFunction;

public final class PostFormatProcessorUtil {
  private PostFormatProcessorUtil() {
  }

  /** Processes the element's own range; the element is handed back. */
  public static @NotNull PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings,
                                                   @NotNull BiFunction<? super PsiElement, ? super TextRange, ? extends TextRange> processor) {
    processor.apply(source, source.getTextRange());
    return source;
  }

  public static @NotNull TextRange processText(@NotNull PsiFile source, @NotNull TextRange range, @NotNull CodeStyleSettings settings,
                                               @NotNull BiFunction<? super PsiElement, ? super TextRange, ? extends TextRange> processor) {
    return processor.apply(source, range);
  }
}
