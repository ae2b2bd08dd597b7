// Stand-in for the host: builds completion items for CSS selector names.
package com.intellij.psi.css.util;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CssCompletionUtil {
  private CssCompletionUtil() {
  }

  public static @NotNull LookupElement lookupForSelectorSuffix(@NotNull String name, @NotNull CssSelectorSuffix suffix,
                                                               @NotNull PsiElement context, @Nullable PsiFile file) {
    return LookupElementBuilder.create(suffix, name).withIcon(suffix.getType().getIcon());
  }

  public static @NotNull LookupElement lookupForSelectorSuffixFromHtml(@NotNull String name, @NotNull CssSelectorSuffixType type,
                                                                       @Nullable String typeText, @NotNull Project project) {
    return LookupElementBuilder.create(name).withIcon(type.getIcon());
  }
}
