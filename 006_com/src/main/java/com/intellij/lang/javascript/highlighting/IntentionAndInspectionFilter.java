package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides, for a language, which inspections report problems in its files (a dialect such as CoffeeScript allows only
 * some). A language with no filter registered supports every inspection.
 */
public class IntentionAndInspectionFilter {
  public static final LanguageExtension<IntentionAndInspectionFilter> EP_NAME =
    new LanguageExtension<>("JavaScript.intentionAndInspectionFilter");

  public boolean isSupportedInspection(String shortName) {
    return true;
  }

  public static boolean isInspectionSupportedForElement(@NotNull String inspectionId, @NotNull PsiElement element) {
    IntentionAndInspectionFilter filter = EP_NAME.forLanguage(element.getLanguage());
    return filter == null || filter.isSupportedInspection(inspectionId);
  }
}
