package com.intellij.spring.references;

import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReferenceBase;

import org.jetbrains.uast.ULiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from a string literal to a bean qualifier name, over the literal's value range.
 */
public class SpringUastQualifierReference extends PsiReferenceBase<PsiLanguageInjectionHost> {
  private final ULiteralExpression myLiteral;

  public SpringUastQualifierReference(@NotNull ULiteralExpression literal, @NotNull PsiLanguageInjectionHost host) {
    super(host, ElementManipulators.getValueTextRange(host));
    myLiteral = literal;
  }

  @NotNull
  public ULiteralExpression getLiteral() {
    return myLiteral;
  }

  /** The qualifier is a name only; it has no declaration to resolve to. */
  @Nullable
  @Override
  public PsiElement resolve() {
    return null;
  }
}
