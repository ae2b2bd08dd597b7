/*
 * Registers one reference provider for two EL patterns: every variable, and a literal whose direct
 * parent is a slice expression. The provider wraps the matched element in a single ELReference, so
 * both patterns share the same resolving logic.
 */
package com.intellij.psi.impl.source.jsp.el.impl;

import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.jsp.el.ELExpression;
import com.intellij.psi.jsp.el.ELLiteralExpression;
import com.intellij.psi.jsp.el.ELSliceExpression;
import com.intellij.psi.jsp.el.ELVariable;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.PlatformPatterns.psiElement;

/**
 * Gives EL names (variables, properties, functions and their namespaces) and the quoted property names of index
 * expressions such as {@code user['name']} an {@link ELReference}.
 */
public class ELReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    PsiReferenceProvider provider = new PsiReferenceProvider() {
      @Override
      public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Each matched element yields exactly one reference, built around the element itself.
        return new PsiReference[]{new ELReference((ELExpression)element)};
      }
    };
    registrar.registerReferenceProvider(psiElement(ELVariable.class), provider);
    // A literal anywhere else, such as one compared with ==, gets no reference; only one standing
    // directly in a slice, like 'name' in user['name'], matches.
    registrar.registerReferenceProvider(psiElement(ELLiteralExpression.class).with(new PatternCondition<ELLiteralExpression>("inSlice") {
      @Override
      public boolean accepts(@NotNull ELLiteralExpression literal, ProcessingContext context) {
        // Only the direct parent is checked, so a literal nested inside another expression within
        // the slice does not match.
        return literal.getParent() instanceof ELSliceExpression;
      }
    }), provider);
  }
}
