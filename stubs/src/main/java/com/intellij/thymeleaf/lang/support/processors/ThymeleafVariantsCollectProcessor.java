// Stand-in for the host: collects the completion variants of a Thymeleaf reference.
package com.intellij.thymeleaf.lang.support.processors;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.thymeleaf.lang.support.ThymeleafElementProcessor;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes each offered variable a lookup element under its name, ignores the reference and never
 * stops processing.
 */
public class ThymeleafVariantsCollectProcessor implements ThymeleafElementProcessor {
  private final Set<LookupElementBuilder> myResults = new LinkedHashSet<>();

  public ThymeleafVariantsCollectProcessor(@NotNull PsiElement reference) {
  }

  @Override
  public boolean processVariable(@NotNull ThymeleafVariable variable, @NotNull PsiSubstitutor substitutor) {
    myResults.add(LookupElementBuilder.create(variable, variable.getName()));
    return true;
  }

  public @NotNull Set<LookupElementBuilder> getResults() {
    return myResults;
  }
}
