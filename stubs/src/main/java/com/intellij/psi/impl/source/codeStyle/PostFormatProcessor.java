// Stand-in for the host: a pass run after the formatter over what it formatted (extension point postFormatProcessor).
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public interface PostFormatProcessor {
  @NotNull PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings);

  /** Processes the range of the file; the result is the range the text now takes. */
  @NotNull TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings);
}
