// Stand-in for the host: collects every declaration a Thymeleaf reference resolves to.
package com.intellij.thymeleaf.lang.support.processors;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.ResolveResult;
import com.intellij.thymeleaf.lang.support.ThymeleafElementProcessor;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps offered variables named like the reference's text, never stops processing, and returns
 * them as resolve results.
 */
public class MultiResolveProcessor implements ThymeleafElementProcessor {
  private final String myName;
  private final List<PsiElement> myResults = new ArrayList<>();

  public MultiResolveProcessor(@NotNull PsiElement reference) {
    myName = reference.getText();
  }

  @Override
  public boolean processVariable(@NotNull ThymeleafVariable variable, @NotNull PsiSubstitutor substitutor) {
    if (variable.getName().equals(myName)) myResults.add(variable);
    return true;
  }

  public ResolveResult @NotNull [] getResults() {
    return PsiElementResolveResult.createResults(myResults);
  }
}
