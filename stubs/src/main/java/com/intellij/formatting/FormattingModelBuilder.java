// Stand-in for the host: a language's formatter (extension point lang.formatter): builds the formatting model of an element.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FormattingModelBuilder {
  @NotNull FormattingModel createModel(PsiElement element, CodeStyleSettings settings);

  /** The range whose indent changes with the element at the offset; null for none. */
  @Nullable TextRange getRangeAffectingIndent(PsiFile file, int offset, ASTNode elementAtOffset);
}
