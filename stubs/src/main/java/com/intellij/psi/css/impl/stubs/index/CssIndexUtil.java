// Stand-in for the host: walks the CSS indexes; nothing is indexed here, so every walk finds nothing.
package com.intellij.psi.css.impl.stubs.index;

import com.intellij.openapi.project.Project;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PairProcessor;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public final class CssIndexUtil {
  private CssIndexUtil() {
  }

  /**
   * Every method here returns true without calling the processor, unlike the IDE, which passes
   * each indexed name or suffix in scope to it.
   */
  public static boolean processAllSelectorNamesInScope(@NotNull CssSelectorSuffixType type, @NotNull Project project,
                                                       @NotNull GlobalSearchScope scope, @NotNull Processor<String> processor) {
    return true;
  }

  public static boolean processSelectorNamesFromHtmlAttributes(@NotNull Project project, @NotNull GlobalSearchScope scope,
                                                               @NotNull Processor<String> processor) {
    return true;
  }

  public static boolean processSelectorSuffixes(@NotNull CssSelectorSuffixType type, @NotNull String name, @NotNull Project project,
                                                @NotNull GlobalSearchScope scope,
                                                @NotNull PairProcessor<String, CssSelectorSuffix> processor) {
    return true;
  }

  public static boolean processAllSelectorSuffixes(@NotNull CssSelectorSuffixType type, @NotNull Project project,
                                                   @NotNull GlobalSearchScope scope,
                                                   @NotNull PairProcessor<String, CssSelectorSuffix> processor) {
    return true;
  }

  public static boolean processAmpersandSelectors(@NotNull Project project, @NotNull GlobalSearchScope scope,
                                                  @NotNull Processor<CssSelector> processor) {
    return true;
  }
}
